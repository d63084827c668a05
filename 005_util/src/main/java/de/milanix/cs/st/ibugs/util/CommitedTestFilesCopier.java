package de.milanix.cs.st.ibugs.util;

import de.milanix.cs.st.ibugs.util.xml.repository.Bug;
import de.milanix.cs.st.ibugs.util.xml.repository.BugRepository;
import de.milanix.cs.st.ibugs.util.xml.repository.FixedFileInformation;
import de.milanix.cs.st.ibugs.util.xml.repository.RepositoryParser;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

/**
 * Copies all files that were added or modified as part of the fix from the post-fix to the pre-fix directory.
 * If files were changed as part of the commit, the original state of the files is saved to filename_temp.
 *
 * Usage: java CommitedTestFilesCopier <path-to-repositry-file> <bug-id>
 *
 */
public class CommitedTestFilesCopier {

	/** The bug. */
	private Bug bug;

	/** The post-fix directory. */
	private File postFixDirectory;

	/** The pre-fix directory. */
	private File preFixDirectory;

	/**
	 * Instantiates a new commited test files copier.
	 * @param bug a bug instance
	 * @param preFixDirectory the pre-fix directory
	 * @param postFixDirectory the post-fix directory
	 */
	public CommitedTestFilesCopier(Bug bug, File preFixDirectory, File postFixDirectory) {
		this.bug = bug;
		this.preFixDirectory = preFixDirectory;
		this.postFixDirectory = postFixDirectory;

	}

	/**
	 * Copies files.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws SAXException the SAX exception
	 */
	public void copyFiles() throws IOException, SAXException {

		System.out.println("Checking " + bug.getFixedFiles().size() + " fixed files.");

		for (FixedFileInformation file : bug.getFixedFiles()) {

			System.out.println("Checking file " + file.getFileName());
			
			// Only fixed files under the two test-tree prefixes are copied, and only if changed or
			// added; removed files and fixes outside these trees keep their pre-fix state.
			if ((file.getFileName().startsWith("org.aspectj/modules/tests/") || file.getFileName().startsWith("mozilla/js/tests"))
					&& (file.isChanged() || file.isAdded())) {

				File preFixFile = null;
				File postFixFile = null;
				
				// Only changed files get a backup, since an added file has no pre-fix copy to
				// save. The backup must be taken before the copy below overwrites the pre-fix
				// file.
				if (file.isChanged()) {
					
					// Backup
					preFixFile = new File(preFixDirectory.getAbsolutePath() + File.separator + file.getFileName());
					// The backup sits next to the original as <name>_temp. A second run overwrites
					// it with whatever the pre-fix file holds by then, which is already the
					// post-fix content.
					File tempFile = new File(preFixDirectory.getAbsolutePath() + File.separator + file.getFileName() + "_temp");
					FileUtils.copyFile(preFixFile, tempFile);
					System.out.println("Copied temp file " + file.getFileName() + " from " + preFixFile + " to " + tempFile);
				}

				postFixFile = new File(postFixDirectory.getAbsolutePath() + File.separator + file.getFileName());
				preFixFile = new File(preFixDirectory.getAbsolutePath() + File.separator + file.getFileName());
				// copyFile creates missing parent directories of the target, so added files in new
				// folders also land in the pre-fix tree.
				FileUtils.copyFile(postFixFile, preFixFile);
				System.out.println("Copied file " + file.getFileName() + " from " + postFixFile + " to " + preFixFile);
			}
		}

	}

	/**
	 * The main method.
	 *
	 * @param args the arguments
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws SAXException the SAX exception
	 */
	public static void main(String[] args) throws IOException, SAXException {

		if (args.length != 2) {
			System.out.println("Usage: <repositoryFile> <bugId>");

		} else {
			File repositoryFile = new File(args[0]).getAbsoluteFile();
			String bugId = args[1];
			// The repository file's folder is the iBugs root; both trees are expected at
			// versions/<bugId>/pre-fix and versions/<bugId>/post-fix below it.
			File iBugsDirectory = repositoryFile.getParentFile();
			File versionDirectory = new File(iBugsDirectory.getAbsolutePath() + File.separator + "versions" + File.separator + bugId);
			File preFixDirectory = new File(versionDirectory.getAbsolutePath() + File.separator + "pre-fix");
			File postFixDirectory = new File(versionDirectory.getAbsolutePath() + File.separator + "post-fix");

			BugRepository repository = new BugRepository(RepositoryParser.parseRepository(repositoryFile));
			// getBug yields null for an unknown id, and nothing is copied then.
			Bug bug = Util.getBug(bugId, repository);

			if (bug == null) {
				System.out.println("No bug with id " + bugId + " found in repository.");
			} else {

				System.out.println("Processing bug " + bug.getBugId());

				CommitedTestFilesCopier testFilesCopier = new CommitedTestFilesCopier(bug, preFixDirectory, postFixDirectory);
				testFilesCopier.copyFiles();
			}
		}
	}
}

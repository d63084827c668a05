package de.milanix.cs.st.tautoko.miner;

import de.milanix.cs.st.adabu.core.deep.miner.DeepTransitiveModelMiner;
import de.milanix.cs.st.adabu.core.state.ObjectState;
import de.milanix.cs.st.adabu.util.asm.MyType;

import java.io.File;
import java.util.Set;
import java.util.regex.Pattern;

import org.objectweb.asm.Type;

/**
 * Type state miner that uses deep transitive closure to mine specifications of
 * all objects with types from the given model.
 */
public class TypeSetDeepTransitiveModelMiner extends DeepTransitiveModelMiner {
	/**
	 * Class names in internal form with slashes, such as "java/util/List", since lookups are made
	 * in that form.
	 */
	private Set<String> acceptedTypes;

	/**
	 * Initializes this Miner with the given trace file.
	 * 
	 * @param traceFile
	 * @param maxHeapPathLength
	 *            maximum heap path length to find transitive dependencies
	 * @param finalizerMethodPattern
	 *            Pattern to identificy finalizer execution events from function
	 *            activation events. Set to null, if not required.
	 * @param acceptedTypes
	 *            Typestates are mined for objects that have a type which is
	 *            contained in this set.
	 */
	public TypeSetDeepTransitiveModelMiner(
			File traceFile, int maxHeapPathLength, Pattern finalizerMethodPattern,
			Set<String> acceptedTypes) {
		super(traceFile, maxHeapPathLength, finalizerMethodPattern);
		this.acceptedTypes = acceptedTypes;
	}

	@Override
	protected boolean isInterestingObject(Integer objectId) {
		// Objects without a recorded state are never interesting.
		ObjectState objectState = getObjectState(objectId);
		if(objectState != null){
			MyType type = objectState.getType();
			// Only complex types are checked against the accepted set; every other type is
			// rejected.
			if(!type.isComplexType()){
				return false;
			}
			Type asmType = type.getAsmType();
			// ASM returns dotted names such as "java.util.List"; these become "java/util/List" to
			// match the set.
			String className = asmType.getClassName().replace('.', '/');
			if(acceptedTypes.contains(className)){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
}

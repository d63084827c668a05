package de.milanix.cs.st.tautoko.abstraction;

import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.trans.abstraction.StateAbstracter;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.abstraction.SimpleStateAbstracter;
import de.milanix.cs.st.adabu.util.asm.ASMUtilities;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MyType;
import de.milanix.cs.st.adabu.util.source.ClassFile;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Abstracts object states by keeping the values of enum and constant-integer fields found in
 * prepare().
 */
public class TypeStateStateAbstracter extends StateAbstracter {

	private ClassFileSource source;

	private List<FieldIdentifier> allConstantIntegerFields;

	private List<FieldIdentifier> allEnumFields;

	private Logger logger = Logger.getLogger(TypeStateStateAbstracter.class);

	/**
	 * Whether non-null complex fields should be abstracted by the names of their classes, as an alternative to the default
	 * abstraction.
	 */
	private boolean useClassNameForComplexFields;

	public TypeStateStateAbstracter(TransitiveObjectModel model, ClassFileSource source) {
		this(model, source, false);
	}

	public TypeStateStateAbstracter(TransitiveObjectModel model, ClassFileSource source, boolean useClassNameForComplexFields) {
		super(model);
		this.source = source;
		// Both lists start empty and are filled only by prepare(). While both are empty,
		// abstractState takes its general branch.
		allConstantIntegerFields = new Vector<FieldIdentifier>();
		allEnumFields = new Vector<FieldIdentifier>();
		this.useClassNameForComplexFields = useClassNameForComplexFields;
	}

	@Override
	protected TransitiveObjectState getAbstractState(TransitiveObjectState oldState) {
		return abstractState(oldState);
	}

	/**
	 * Abstracts the given object state. If constant integer fields or enum fields are known, only the values of those fields are kept
	 * unchanged and all other fields are dropped. Otherwise:
	 * <ul>
	 * <li>Complex reference fields are abstracted by their class name (if enabled and non-null) or by their abstract value;</li>
	 * <li>Array fields are abstracted by their abstract value;</li>
	 * <li>All other fields are abstracted by their abstract value.</li>
	 * </ul>
	 */
	public TransitiveObjectState abstractState(TransitiveObjectState oldState) {
		TransitiveObjectState result = new TransitiveObjectState(oldState.getObjectId(), oldState.getTemporalOrderNumber());
		// If either list is non-empty, every field outside both lists is left out of the result
		// entirely, not abstracted.
		if (allConstantIntegerFields.size() > 0 || allEnumFields.size() > 0) {
			for (HeapPath path : oldState.getFieldValues().keySet()) {
				FieldIdentifier fieldIdentifier = path.getAccessedField();
				if (allEnumFields.contains(fieldIdentifier) || allConstantIntegerFields.contains(fieldIdentifier)) {
					Value value = oldState.getFieldValues().get(path);
					result.setFieldValue(path, value);
				}
			}
		} else {
			for (HeapPath path : oldState.getFieldValues().keySet()) {
				FieldIdentifier fieldIdentifier = path.getAccessedField();
				Value value = oldState.getFieldValues().get(path);
				MyType accessedType = path.getAccessedType();
				if (accessedType.isComplexType()) {
					if (allEnumFields.contains(fieldIdentifier)) {
						result.setFieldValue(path, value);
					} else {
						if (useClassNameForComplexFields && !value.isNullReference()) {
							String typeString = value.getType().getTypeString();
							// A descriptor such as "Ljava/util/List;" becomes the value
							// "java/util/List", while the original type is kept. Array descriptors
							// start with "[" and fall through to the abstract value.
							if (typeString.startsWith("L")) {
								result.setFieldValue(path, new Value(typeString.substring(1, typeString.length() - 1), value.getType()));
							} else {
								result.setFieldValue(path, SimpleStateAbstracter.getAbstractValue(value));
							}
						} else {
							result.setFieldValue(path, SimpleStateAbstracter.getAbstractValue(value));
						}
					}
				} else if (accessedType.isArrayType()) {
					result.setFieldValue(path, SimpleStateAbstracter.getAbstractValue(value));
				} else if (accessedType.isIntegerType()) {
					if (allConstantIntegerFields.contains(fieldIdentifier)) {
						result.setFieldValue(path, value);
					} else {
						result.setFieldValue(path, SimpleStateAbstracter.getAbstractValue(value));
					}
				} else {
					// handle other types: primitive types, java.lang.Strings and the like.
					result.setFieldValue(path, SimpleStateAbstracter.getAbstractValue(value));
				}
			}
		}
		return result;
	}

	/**
	 * Collects the constant integer fields and the non-static enum fields of the analyzed class and its superclasses.
	 */
	@Override
	protected void prepare() {
		String className = model.getClassName();
		try {
			while (true) {
				ClassFile classFile = source.getClassForName(className);
				// Both finders already walk the superclasses themselves, so this loop can add the
				// same enum field more than once. Duplicates only affect the list size, not the
				// contains checks. The limited fields are taken for the model's class alone: asked
				// for a superclass, the finder would miss the subclasses' writes to its fields.
				if (className.equals(model.getClassName())) {
					List<FieldIdentifier> allConstantFields = LimitedStateFieldFinder.getLimitedFields(className, source);
					allConstantIntegerFields.addAll(allConstantFields);
				}
				List<FieldIdentifier> nonStaticEnumFields = EnumFinder.getNonStaticEnumFields(className, source);
				allEnumFields.addAll(nonStaticEnumFields);

				className = ASMUtilities.getSuperClassName(classFile.getClassBytes());
				// The loop ends after the class whose direct superclass is java/lang/Object.
				if (className.equals("java/lang/Object")) {
					break;
				}
			}
		} catch (Exception exception) {
			// Any failure is only logged. Fields gathered before the failure are kept, and
			// abstraction continues with those partial lists.
			logger.warn("Exception determining constant or enum fields for class " + className, exception);
		}
	}

}

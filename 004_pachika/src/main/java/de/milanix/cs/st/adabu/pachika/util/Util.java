package de.milanix.cs.st.adabu.pachika.util;

import de.milanix.cs.st.adabu.trans.abstraction.MissingFieldsAdder;
import de.milanix.cs.st.adabu.trans.abstraction.OldAdabuStateAbstracter;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class Util {

	/**
	 * Simplifies the dot models.
	 * 
	 * @return List of the simplified models, in iteration order
	 */
	public static List<TransitiveObjectModel> simplifyModels(
			Collection<TransitiveObjectModel> models) {
		// Holds one model per input, in iteration order; an empty collection yields an empty list.
		List<TransitiveObjectModel> result = new Vector<TransitiveObjectModel>();

		for (TransitiveObjectModel objectModel : models) {

			// Add missing fields to the model
			MissingFieldsAdder adder = new MissingFieldsAdder(objectModel);
			objectModel = adder.createAbstractModel();

			// Abstract the states with the old Adabu strategy
			OldAdabuStateAbstracter abstracter = new OldAdabuStateAbstracter(
					objectModel);
			// Abstraction works on the field adder's output, not the input model, so the two steps
			// must stay in this order.
			objectModel = abstracter.createAbstractModel();

			result.add(objectModel);
		}

		return result;
	}
}

/*
 * Describes how deleted records are handled: whether deletion is allowed, whether it is hard or
 * soft, and whether a flag column is used. Shared constants cover the four usual combinations. A
 * nested enum pairs the true and false values that a flag column can hold.
 */
package com.lordeTia.service.mirror.db;

public class DeleteConfig {

	private final DeleteType deleteType;

	private final boolean useFlagColumn;

	/**
	 * A null delete type means deletion is not permitted, so isDeletePermitted returns false for
	 * this constant.
	 */
	private static final DeleteConfig NO_DELETE = new DeleteConfig(null, false);
	private static final DeleteConfig HARD_DELETE = new DeleteConfig(DeleteType.HARD, false);
	private static final DeleteConfig SOFT_DELETE_WITH_FLAG = new DeleteConfig(DeleteType.SOFT, true);
	private static final DeleteConfig SOFT_DELETE_WITHOUT_FLAG = new DeleteConfig(DeleteType.SOFT, false);

	public DeleteConfig(DeleteType deleteType, boolean useFlagColumn) {
		this.deleteType = deleteType;
		this.useFlagColumn = useFlagColumn;
	}

	public boolean isDeletePermitted() {
		return deleteType != null;
	}

	public DeleteType getDeleteType() {
		return deleteType;
	}

	public boolean isUseFlagColumn() {
		return useFlagColumn;
	}

	public static DeleteConfig getHardDelete() {
		return HARD_DELETE;
	}

	public static DeleteConfig softDeleteWithFlag() {
		return SOFT_DELETE_WITH_FLAG;
	}

	public static DeleteConfig softDeleteWithoutFlag() {
		return SOFT_DELETE_WITHOUT_FLAG;
	}

	public static DeleteConfig getNoDelete() {
		return NO_DELETE;
	}

	public enum DeleteFlagColumnValue {

		/**
		 * Each constant pairs a true value with a false value; for example, NUM holds 1 and 0 as
		 * boxed Integers.
		 */
		BOOLEAN(true, false),
		YN("Y", "N"),
		NUM(1, 0);


		private final Object valueTrue;
		private final Object valueFalse;

		DeleteFlagColumnValue(Object valueTrue, Object valueFalse) {
			this.valueTrue = valueTrue;
			this.valueFalse = valueFalse;
		}

		public Object getValueTrue() {
			return valueTrue;
		}

		public Object getValueFalse() {
			return valueFalse;
		}
	}
}

package com.garbero.android.messages;

import com.garbero.android.common.Tree;

/**
 * Represents a message that informs the server that the execution reached certain point in the code.
 *
 */
public class ConditionMessage extends BaseMessage {

	private Tree conditionTree;

	@Override
	public String getGroup() {
		return "CONDITION";
	}

	public Tree getConditionTree() {
		return conditionTree;
	}

	/**
	 * A null tree is rejected up front so asDataTree never returns null into the envelope built by
	 * asTree.
	 */
	public ConditionMessage(Tree conditionTree) {
		if (conditionTree == null) {
			throw new IllegalArgumentException("Condition tree must not be null");
		}
		this.conditionTree = conditionTree;
	}

	@Override
	public Tree asDataTree() {
		// The caller's tree is returned as is, so later changes to it show up in the serialized
		// message.
		return conditionTree;
	}
}

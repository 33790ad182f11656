// Stand-in for Amazon in-app purchasing v1's Item: plain; only the kinds of item that a receipt names.
package com.amazon.inapp.purchasing;

public class Item {

	public enum ItemType {
		ENTITLED,
		SUBSCRIPTION
	}
}

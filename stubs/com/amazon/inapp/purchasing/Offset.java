// Stand-in for Amazon in-app purchasing v1's Offset: plain; purchase updates are always read from the beginning.
package com.amazon.inapp.purchasing;

public enum Offset {
	BEGINNING
}

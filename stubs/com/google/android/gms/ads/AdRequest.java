// Stand-in for Play Services ads' AdRequest and its Builder: an empty request.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() { return new AdRequest(); }
	}
}

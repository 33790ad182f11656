// Stand-in for Amazon in-app purchasing v1's GetUserIdResponse: plain; the user id that PurchasingManager answers.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

	private final String mUserId;

	public GetUserIdResponse(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}
}

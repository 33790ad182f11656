// Stand-in for Amazon in-app purchasing v1's ItemDataResponse: plain; the stand-in never sends one.
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
}

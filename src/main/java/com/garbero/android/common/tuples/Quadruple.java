package com.garbero.android.common.tuples;

/**
 * Four values of their own types, in the manner of android.util.Pair.
 */
public class Quadruple<A, B, C, D> {
	/**
	 * The fields are final, but the objects are not copied. With no equals or hashCode, two
	 * instances compare by identity.
	 */
	public final A first;
	public final B second;
	public final C third;
	public final D fourth;

	public Quadruple(A first, B second, C third, D fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}

	public static <A, B, C, D> Quadruple<A, B, C, D> create(A a, B b, C c, D d) {
		return new Quadruple<A, B, C, D>(a, b, c, d);
	}
}

package com.garbero.android.util;

import java.lang.ref.Reference;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;

/**
 * Contains some common methods used in Garbero implementation.
 */
public final class Common
{
	private Common()
	{
	}

	/**
	 * Return first non-null object.
	 * @param args	the input objects
	 * @return	the first object not null object from input, otherwise null
	 */
	public static <T> T pick(T... args)
	{
		// Arguments are checked left to right. With no arguments, or with all of them null, the
		// result is null.
		for (int i = 0; i < args.length; i++)
			if (args[i] != null)
				return args[i];
		return null;
	}
	
	/**
	 * Returns the index of given object in given array. The search uses {@linkplain Object#equals(Object) equals} method.
	 * @param c			the array
	 * @param object	the object to find
	 * @return			the index of given object, or -1 if not found
	 */
	public static <T> int indexOf(T[] c, T object)
	{
		int res = 0;
		for (T obj : c)
		{
			// The first equal element wins, so with duplicates the lowest index is returned. The
			// array element's equals is called with the searched object as its argument.
			if (obj.equals(object))
				return res;
			++res;
		}
		return -1;
	}

	/**
	 * Checks if given array contains the object. The search uses {@linkplain Object#equals(Object) equals} method.
	 * @param c			the array
	 * @param object	the object to find
	 * @return			whether the array contains given object
	 */
	public static <T> boolean contains(T[] c, T object)
	{
		return indexOf(c, object) >= 0;
	}

	/**
	 * Removes objects from list of {@linkplain Reference references} of given type of objects. If the reference have been
	 * {@linkplain Reference#clear() cleared}, then it will be also removed from the list.
	 * @param list	the list of references
	 * @param o		the object that should be found and removed from the list
	 * @return		whether at least one reference or reference to {@code null} has been removed
	 */
	public static <T, R extends Reference<T>> boolean removeFromReferencesList(List<R> list, T o)
	{
		int removed = 0;
		for (Iterator<R> it = list.iterator(); it.hasNext(); )
		{
			T current = it.next().get();
			// The match is by identity (==), not equals. Cleared references are dropped in the
			// same pass, so the result can be true even when o was never in the list.
			if (current == null || current == o)
			{
				it.remove();
				++removed;
			}
		}

		return removed > 0;
	}

	/**
	 * Returns the current timestamp.
	 * @return	the current time in seconds since epoch
	 */
	public static double getCurrentTimestamp()
	{
		// Dividing milliseconds by 1000.0 keeps the fraction: 1500 ms gives 1.5.
		return new Date().getTime() / 1000.0;
	}

	/**
	 * Waits on given barrier.
	 * @param barrier	the {@link CyclicBarrier} to wait on
	 * @return			{@code true}, if successful, {@code false} otherwise
	 */
	public static boolean waitOnBarrier(CyclicBarrier barrier)
	{
		if (barrier == null) throw new IllegalArgumentException("Barrier must not be null");

		// Interruption and a broken barrier both give false, and the caller cannot tell them
		// apart.
		boolean res = false;
		try
		{
			barrier.await();
			res = true;
		}
		catch (InterruptedException e)
		{
		}
		catch (BrokenBarrierException e)
		{
		}
		return res;
	}

	/**
	 * Uninterruptibly waits on given latch.
	 * @param latch	the {@link CountDownLatch} to wait on
	 */
	public static void waitOnLatch(CountDownLatch latch)
	{
		if (latch == null) throw new IllegalArgumentException("Countdown latch must not be null");

		// Interrupts are swallowed and the wait is restarted, so this returns only after the count
		// reaches zero.
		for (;;)
		{
			try
			{
				latch.await();
				break;
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}

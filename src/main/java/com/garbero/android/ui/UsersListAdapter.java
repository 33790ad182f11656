/*
 * Supplies one row view per user to an Android list, building each row from the "users_list_item"
 * layout through the resource manager and filling in the user's name and avatar. Each built row is
 * stored in a views array parallel to the users array and returned again for the same position.
 * Avatars load asynchronously, and the callback sets the image on that row's ImageView later.
 * shutdown forwards to the loader's cancel.
 */
package com.garbero.android.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbero.android.common.User;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.ui.util.AsyncImageLoader;
import com.garbero.android.util.LibLog;

public class UsersListAdapter extends BaseAdapter
{
	private static final String TAG = UsersListAdapter.class.getSimpleName();
	/**
	 * A shallow copy made in the constructor, so later changes to the caller's array do not change
	 * the list.
	 */
	private User[] users;
	/**
	 * One slot per user index. It stays null until getView first builds that row.
	 */
	private View[] views;
	private ResourceManager resManager;
	private AsyncImageLoader imageLoader;

	public UsersListAdapter(final ResourceManager resMan, final User[] users)
	{
		this.users = users.clone();
		this.views = new View[users.length];
		this.resManager = resMan;
		this.imageLoader = new AsyncImageLoader();
	}

	@Override
	public int getCount()
	{
		return users.length;
	}

	@Override
	public Object getItem(final int position)
	{
		return users[position];
	}

	@Override
	public long getItemId(final int position)
	{
		String email = users[position].getEmail();
		// The id is the email's hash, so two users with the same email share an id. A null email
		// throws NullPointerException here.
		return email.hashCode();
	}

	@Override
	public View getView(final int position, final View view, final ViewGroup parent)
	{
		View itemView;

		if (position < 0 || position >= users.length)
		{
			throw new IndexOutOfBoundsException("Invalid users' list item index");
		}

		// Guards the check-then-store on views so that two callers cannot both build and store the
		// same row.
		synchronized(this)
		{
			if (views[position] != null)
			{
				itemView = views[position];
			}
			else
			{
				final User user = users[position];
				itemView = resManager.getLayoutView("users_list_item");

				final ImageView avatar = (ImageView) resManager.findViewByName(itemView, "user_avatar");
				// The load starts before the row is stored, and the callback keeps a reference to
				// this ImageView.
				loadAvatar(position, user, avatar);

				final TextView userName = (TextView) resManager.findViewByName(itemView, "user_name");
				userName.setText(user.getName());

				views[position] = itemView;
			}

			return itemView;
		}
	}

	private void loadAvatar(final int position, final User user, final ImageView avatar)
	{
		if (user.getAvatarUrl() != null)
		{
			// The position, as a string, is the loader's key. A user with a null avatar URL keeps
			// the layout's default image.
			imageLoader.loadImage(Integer.toString(position), user.getAvatarUrl(), new AsyncImageLoader.Callback()
			{
				@Override
				public void onImageLoaded(final Drawable image)
				{
					// A null drawable is ignored, and the current image stays.
					if (image != null)
					{
						LibLog.i(TAG, "Avatar #" + position + " loaded from URL: " + user.getAvatarUrl());
						avatar.setImageDrawable(image);
					}

				}
			});
		}
	}

	public void shutdown()
	{
		imageLoader.cancel();
	}
}

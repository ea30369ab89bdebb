/*
 * Shows a pull-to-refresh list of conversations, where each row opens a chat screen. The layout,
 * the swipe layout and the list are created lazily by their getters and nested in that order.
 * Creating the list posts a background load: it fetches the cached JSON from the server only when
 * the cache is shorter than three characters, then adds one row per conversation on the UI thread.
 * refresh() empties the cache and the swipe-layout and list fields, so the getters rebuild them
 * and the load fetches again.
 */
package co.zallario.base.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.zallario.base.R;
import co.zallario.base.activities.ChatActivity;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.views.SupportListItemView2;
import co.zallario.base.views.SupportListView2;

import com.dramerex.support.utilities.SupportJSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationsFragment extends Fragment
{
	/**
	 * Set only in onCreateView, so getInstance() throws until a view has been created.
	 */
	private static ConversationsFragment self;

	public static ConversationsFragment getInstance()
	{
		if (self == null) { throw new RuntimeException("ConversationsFragment's getInstance() returned null"); }

		return self;
	}

	SupportListView2 list;

	public SupportListView2 getSupportListView2()
	{
		if (list == null)
		{
			list = new SupportListView2(getActivity());

			list.post(new Runnable()
			{
				public void run()
				{
					new AsyncTask<Void, Void, Void>()
					{
						@Override
						public Void doInBackground(Void... params)
						{
							// A cache shorter than three characters, such as '[]', counts as empty
							// and triggers a fetch. The server's answer is stored as the new cache
							// before it is parsed.
							if (ZallaRio.getPreference("conversations_cache", "[]").length() < 3)
							{
								ZallaRio.setPreference("conversations_cache",
									Net.wrappedHttpGet("https://api.sidebox.com/app/conversations",
										new String[][]{
											{ "token", ZallaRio.getPreference("session.token") },
											{ "status", "0" }
										}));
							}

							final String json = ZallaRio.getPreference("conversations_cache", "[]");

							try
							{
								// Each conversation posts its own row to the UI thread, since
								// views may only change there. A conversation that is missing a
								// field is skipped by the inner catch.
								for (final JSONObject conversation : SupportJSON.getJSONObjects(new JSONArray(json)))
								{
									getSupportListView2().post(new Runnable()
									{
										public void run()
										{
											try
											{
												// The hint begins with '(Muted)' on its own line
												// when muted is present and not JSON null, followed
												// by the relative time.
												getSupportListView2().addItem(new SupportListItemView2(getContext())
													.setTitle(conversation.getString("customerName"))
													.setSubtitle("\n" + conversation.getString("lastMessage"))
													.setHint(((conversation.isNull("muted") ? "" : "\n(Muted)") + "\n" + conversation.getString("establishedRelative")))
													.setLeftIconSmall(conversation.getString("customerAvatar"))
													.setRightIcon(R.drawable.ic_chevron_right, 0xFF707070)
													.setClickListener(new View.OnClickListener()
													{
														public void onClick(View v)
														{
															try
															{
																Intent next = new Intent(getContext(), ChatActivity.class);
																next.putExtra("conversationToken", conversation.getString("conversationToken"));
																next.putExtra("customerName", conversation.getString("customerName"));
																next.putExtra("muted", !conversation.isNull("muted"));
																// The chat screen receives the whole cached list as
																// well as the chosen conversation's fields.
																next.putExtra("json", json);
																startActivity(next);
															}
															catch(Exception e) {}
														}
													}));
											}
											catch (Exception e) {}
										}
									});
								}

								getSupportListView2().post(new Runnable()
								{
									public void run()
									{
										getSwipeRefreshLayout().setRefreshing(false);
									}
								});
							}
							catch (Exception e)
							{
								// A parse failure resets the cache, so the next load fetches again
								// instead of rereading the same text.
								ZallaRio.setPreference("conversations_cache", "[]");

								// Toasts must be shown from the UI thread
								getSupportListView2().post(new Runnable()
								{
									public void run()
									{
										getSwipeRefreshLayout().setRefreshing(false);
										Toast.makeText(getSupportListView2().getContext(), "An error occurred while trying to retrieve the list of conversations", Toast.LENGTH_LONG).show();
									}
								});
							}

							return null;
						}
					}
					.execute();
				}
			});
		}

		return list;
	}

	public SwipeRefreshLayout swipe_refresh_layout;

	public SwipeRefreshLayout getSwipeRefreshLayout()
	{
		if (swipe_refresh_layout == null)
		{
			swipe_refresh_layout = new SwipeRefreshLayout(getContext());
			swipe_refresh_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			swipe_refresh_layout.addView(getSupportListView2());
			swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					refresh();
				}
			});
			// A new swipe layout starts in the refreshing state, and the load clears that state
			// whether it succeeds or fails.
			swipe_refresh_layout.setRefreshing(true);
		}

		return swipe_refresh_layout;
	}

	public void refresh()
	{
		getLayout().post(new Runnable()
		{
			public void run()
			{
				// The fields are nulled before getSwipeRefreshLayout() runs, so it builds a new
				// swipe layout and list, and the new list starts a fresh load against the emptied
				// cache.
				getLayout().removeAllViews();
				ZallaRio.setPreference("conversations_cache", "[]");
				swipe_refresh_layout = null;
				list = null;
				getLayout().addView(getSwipeRefreshLayout());
			}
		});
	}

	LinearLayout layout;

	public LinearLayout getLayout()
	{
		if (layout == null)
		{
			layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			layout.addView(getSwipeRefreshLayout());
		}

		return layout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		self = this;
		return getLayout();
	}
}

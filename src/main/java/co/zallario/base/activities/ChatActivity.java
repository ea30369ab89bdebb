/*
 * Shows one conversation as a chat screen built entirely in code, with a swipe-to-refresh
 * container around a scrolling message history and a reply box with a send button below it. Each
 * view is created lazily by its getter and cached in a field, so the getters can be called in any
 * order and return the same instance each time, and getRefreshLayout pulls in the whole tree.
 * refreshConversation fetches the messages in the background and posts one row per message to the
 * UI thread. The send, mute and close actions each post to the server with the session token and
 * the conversation token from the launching intent. The muted flag, seeded from the intent, picks
 * the mute icon whenever the toolbar actions are rebuilt.
 */
package co.zallario.base.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.zallario.base.R;
import co.zallario.base.custom.CustomExecutor;
import co.zallario.base.fragments.ConversationsFragment;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.main.Utils;

import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.utilities.SupportJSON;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every server call reads the conversationToken extra from the launching intent at the moment it
 * runs, and onCreate also reads the customerName and muted extras.
 */
public class ChatActivity extends SupportActivity
{
	/**
	 * Cached views, each null until its getter first builds it; reach them through the getters so
	 * they are never null when used.
	 */
	SwipeRefreshLayout	refresh_layout;
	LinearLayout		chat_layout;
	LinearLayout		history_layout;
	NestedScrollView	chat_scrollview;
	LinearLayout		reply_layout;
	TextView			send_button;
	EditText			reply;
	
	/**
	 * Root of the screen: building it builds the chat layout and, through that, every other cached
	 * view. A pull gesture calls refreshConversation, which clears and reloads the history.
	 */
	public SwipeRefreshLayout getRefreshLayout()
	{
		if (refresh_layout == null)
		{
			refresh_layout = new SwipeRefreshLayout(this);
			refresh_layout.addView(getChatLayout());
			// Lets child views such as the reply field take focus before the refresh container
			// does.
			refresh_layout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override public void onRefresh()
				{
					refreshConversation();
				}
			});
		}
		
		return refresh_layout;
	}
	
	/**
	 * Weight 1 in the vertical chat layout makes the scroll view fill whatever height the reply
	 * row leaves, which keeps the reply row at the bottom.
	 */
	public NestedScrollView getChatScrollView()
	{
		if (chat_scrollview == null)
		{
			chat_scrollview = new NestedScrollView(this);
			chat_scrollview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
			chat_scrollview.addView(getHistoryLayout());
		}
		return chat_scrollview;
	}
	
	/**
	 * Returns an empty quarter-inch ImageView at once and fills it in later. The URL is downloaded
	 * and decoded on the CustomExecutor, scaled to a quarter-inch square and rounded with a
	 * quarter-inch radius. If opening, decoding or scaling throws, the background step returns
	 * null and the image stays blank.
	 */
	public ImageView getAvatarImageView(String url)
	{
		ImageView imageview = new ImageView(this)
		{{
			setMinimumWidth(Utils.inches(0.25f));
			setMinimumHeight(Utils.inches(0.25f));
		}};
		
		new AsyncTask<String, String, Bitmap>()
		{
			@Override public Bitmap doInBackground(String... url)
			{
				try (InputStream stream = new URL(url[0]).openStream())
				{
					return Utils.getRoundedCornerBitmap(
						Bitmap.createScaledBitmap(
							BitmapFactory.decodeStream(
								stream), 
							Utils.inches(0.25f), 
							Utils.inches(0.25f), 
							true), 
						Utils.inches(0.25f));
				}
				catch (Exception e)
				{
					
				}
				return null;
			}
			// Runs on the UI thread, so the view can be updated here.
			@Override public void onPostExecute(final Bitmap bitmap)
			{
				imageview.setImageBitmap(
					bitmap);
			}
		}.executeOnExecutor(CustomExecutor.getInstance(), url);
		
		return imageview;
	}
	
	/**
	 * Vertical container for the message rows, emptied and refilled by refreshConversation; its
	 * height wraps the rows so the enclosing scroll view can scroll them.
	 */
	public LinearLayout getHistoryLayout()
	{
		if (history_layout == null)
		{
			history_layout = new LinearLayout(this);
			history_layout.setOrientation(LinearLayout.VERTICAL);
			history_layout.setPadding(
				Utils.inches(0.0625f),
				Utils.inches(0.0625f),
				Utils.inches(0.0625f),
				Utils.inches(0.0625f));
			history_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		return history_layout;
	}
	
	/**
	 * Builds one message as a column holding a bubble row and a sixteenth-inch spacer. Empty
	 * layouts with minimum widths on either side of the inner timestamp-and-body column set the
	 * side margins. Customer messages sit left on grey, user messages sit right on blue with the
	 * avatar after them, and system messages get a quarter inch on both sides with centred faded
	 * text. The flags are checked in that order, so the first true one wins. A missing key throws
	 * and the catch returns an empty layout, and if all three flags are false the inner column is
	 * never added.
	 */
	public LinearLayout createMessageRow(final JSONObject message)
	{
		try
		{
			LinearLayout master_layout = new LinearLayout(this)
			{{
				setOrientation(LinearLayout.VERTICAL);
			}};
			
			TextView timestamp_text = new TextView(this)
			{{
				setText(message.getString("createdAtRelative"));
				setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				setTextColor(0x3f000000);
				setPadding(0, 0, 0, Utils.inches(0.03125f));
			}};
			
			LinearLayout bubble_layout = new LinearLayout(this)
			{{
				setOrientation(LinearLayout.HORIZONTAL);
				setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}};
			
			// Weight 1 lets the inner column take the width that the fixed spacers leave.
			LinearLayout inner_layout = new LinearLayout(this)
			{{
				setOrientation(LinearLayout.VERTICAL);
				setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			}};
			
			TextView body_text = new TextView(this)
			{{
				setText(message.getString("body"));
				setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
				setPadding(
					Utils.inches(0.0625f),
					Utils.inches(0.0625f),
					Utils.inches(0.0625f),
					Utils.inches(0.0625f));
			}};
			
			inner_layout.addView(timestamp_text);
			inner_layout.addView(body_text);
			
			if (message.getBoolean("isCustomerMessage"))
			{
				timestamp_text.setGravity(Gravity.LEFT);
				
				bubble_layout.addView(new LinearLayout(this) {{ setMinimumWidth(Utils.inches(0.0625f)); }});
				bubble_layout.addView(inner_layout);
				bubble_layout.addView(new LinearLayout(this) {{ setMinimumWidth(Utils.inches(0.25f)); }});
				
				body_text.setTextColor(0xff000000);
				body_text.setBackground(new GradientDrawable()
				{{
					setCornerRadius(Utils.inches(0.0625f));
					setColor(0xffdddddd);
				}});
			}
			else if (message.getBoolean("isUserMessage"))
			{
				timestamp_text.setGravity(Gravity.RIGHT);
				
				bubble_layout.addView(new LinearLayout(this) {{ setMinimumWidth(Utils.inches(0.25f)); }});
				inner_layout.setGravity(Gravity.RIGHT);
				bubble_layout.addView(inner_layout);
				bubble_layout.addView(new LinearLayout(this) {{ setMinimumWidth(Utils.inches(0.0625f)); }});
				// The avatar loads asynchronously, so the row is shown before its image arrives.
				bubble_layout.addView(getAvatarImageView(message.getString("userAvatar")));
				
				body_text.setTextColor(0xffffffff);
				body_text.setBackground(new GradientDrawable()
				{{
					setCornerRadius(Utils.inches(0.0625f));
					setColor(0xff3885ff);
				}});
			}
			else if (message.getBoolean("isSystemMessage"))
			{
				bubble_layout.addView(new LinearLayout(this) {{ setMinimumWidth(Utils.inches(0.25f)); }});
				bubble_layout.addView(inner_layout);
				bubble_layout.addView(new LinearLayout(this) {{ setMinimumWidth(Utils.inches(0.25f)); }});
				body_text.setGravity(Gravity.CENTER);
				body_text.setTextColor(0x7f000000);
				body_text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			}
			
			master_layout.addView(bubble_layout);
			master_layout.addView(new LinearLayout(this) {{ setMinimumHeight(Utils.inches(0.0625f)); }});
			master_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			return master_layout;	
		}
		catch (Exception e)
		{
			return new LinearLayout(this);
		}
	}
	
	/**
	 * Reply field, a sixteenth-inch gap and the send button side by side; the field's weight of 1
	 * stretches it while the button keeps its own width.
	 */
	public LinearLayout getReplyLayout()
	{
		if (reply_layout == null)
		{
			reply_layout = new LinearLayout(this);
			reply_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			reply_layout.setPadding(
				Utils.inches(0.03125f),
				Utils.inches(0.03125f),
				Utils.inches(0.03125f),
				Utils.inches(0.03125f));
			reply_layout.addView(getReply());
			reply_layout.addView(new LinearLayout(this) {{ setMinimumWidth(Utils.inches(0.0625f)); }});
			reply_layout.addView(getSendButton());
		}
		return reply_layout;
	}
	
	public EditText getReply()
	{
		if (reply == null)
		{
			reply = new EditText(this);
			reply.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		}
		return reply;
	}
	
	/**
	 * A styled TextView serves as a pill-shaped button. On click the reply text is sent in the
	 * background with close set to false. Meanwhile the field is cleared and refreshConversation
	 * starts at once on the UI thread, not when the post completes.
	 */
	public TextView getSendButton()
	{
		if (send_button == null)
		{
			send_button = new TextView(this);
			send_button.setText("Send");
			send_button.setTextColor(0xffffffff);
			send_button.setPadding(
				Utils.inches(0.125f),
				Utils.inches(0.0625f),
				Utils.inches(0.125f),
				Utils.inches(0.0625f));
			send_button.setGravity(Gravity.CENTER);
			send_button.setBackground(new GradientDrawable()
			{{
				setCornerRadius(Utils.inches(0.125f));
				setColor(0xff3885ff);
			}});
			send_button.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					// Read on the UI thread before the task starts, since the field is emptied
					// just below.
					final String msg = getReply().getText().toString();
					
					new AsyncTask<Void, Void, Void>()
					{
						@Override public Void doInBackground(Void... params)
						{
							Net.wrappedHttpPost("https://api.service.example/app/conversationMessageCreate", new String[][]
							{
								{ "token", ZallaRio.getPreference("session.token") },
								{ "conversationtoken", getIntent().getStringExtra("conversationToken") },
								{ "body", msg },
								{ "close", "false" },
							});
							
							return null;
						}
					}
					.execute();

					getReply().setText("");
					
					refreshConversation();
				}
			});
		}
		
		return send_button;
	}
	
	public LinearLayout getChatLayout()
	{
		if (chat_layout == null)
		{
			chat_layout = new LinearLayout(this);
			chat_layout.setOrientation(LinearLayout.VERTICAL);
			chat_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			chat_layout.addView(getChatScrollView());
			chat_layout.addView(getReplyLayout());
		}
		
		return chat_layout;
	}
	
	/**
	 * Clears the history and shows the spinner at once, then fetches in the background. Rows are
	 * built on the UI thread, one posted task per message. The task that stops the spinner is
	 * posted last, so it runs after every row is added. If the response isn't a JSON array, only
	 * the spinner is stopped.
	 */
	public void refreshConversation()
	{
		// Touches views directly, so this method has to be called on the UI thread.
		getRefreshLayout().setRefreshing(true);
		getHistoryLayout().removeAllViews();
		
		new AsyncTask<Void, Void, Void>()
		{
			@Override public Void doInBackground(Void ... params)
			{
				String json = Net.wrappedHttpGet("https://api.service.example/app/conversationmessages", new String[][]
				{
					{ "token",					ZallaRio.getPreference("session.token") },
					{ "conversationtoken",		getIntent().getStringExtra("conversationToken") },
				});
				
				try
				{
					// Cleared again in turn with the posts, so a fetch queued behind another one
					// replaces its rows instead of adding to them.
					getChatLayout().post(new Runnable() { @Override public void run() { getHistoryLayout().removeAllViews(); } });
					
					// Each Runnable captures its own message, and posts run in the order they were
					// queued, so rows appear in the array's order.
					for (final JSONObject message : SupportJSON.getJSONObjects(new JSONArray(json)))
					{
						getChatLayout().post(new Runnable()
						{
							@Override public void run()
							{
								try
								{
									getHistoryLayout().addView(createMessageRow(message));
									
								}
								catch (Exception e) { }
							}
						});
					}
					
					getHistoryLayout().post(new Runnable()
					{
						@Override public void run()
						{
							getRefreshLayout().setRefreshing(false);
							
							// Scrolls to the newest message one second after the spinner stops, by
							// which time the rows just added have normally been laid out.
							getChatScrollView().postDelayed(new Runnable()
							{
								@Override public void run()
								{
									getChatScrollView().fullScroll(View.FOCUS_DOWN);
								}
							}, 1000);
						}
					});
				}
				catch (Exception e)
				{
					getHistoryLayout().post(new Runnable() { @Override public void run() { getRefreshLayout().setRefreshing(false); } });
				}
				
				return null;
			}
		}
		.execute();
		
	}
	
	/**
	 * Mute state as shown on screen. onCreate sets it from the intent's muted extra, toggleMute
	 * flips it on the UI thread, and rebuildOptions reads it to choose the icon.
	 */
	private boolean muted;
	
	/**
	 * Sends the same mute request in the background whichever way it toggles, then on the UI
	 * thread flips muted, shows a matching toast and rebuilds the toolbar so the icon follows. The
	 * request's reply is not examined before the flip.
	 */
	public void toggleMute()
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override public Void doInBackground(Void ... params)
			{
				Net.wrappedHttpPost("https://api.service.example/app/conversationMute",
				new String[][]
				{
					{ "token",				ZallaRio.getPreference("session.token") },
					{ "conversationtoken",	getIntent().getStringExtra("conversationToken") },
				});
				
				getLayout().post(new Runnable()
				{
					@Override public void run()
					{
						if (muted)
						{
							muted = false;
							showToast("Conversation unmuted");
						}
						else
						{
							muted = true;
							showToast("Conversation muted");
						}
						
						rebuildOptions();
					}
				});
				
				return null;
			}
		}
		.execute();
	}
	
	/**
	 * Asks for confirmation first, and only the Close choice sends the close request; Cancel is
	 * given no action. Once the request returns, the activity finishes on the UI thread, and that
	 * finish also refreshes the conversations list.
	 */
	public void toggleClose()
	{
		showDialog(R.drawable.ic_check, "Close Conversation", 
		"Are you sure you want to close this conversation?",
		"Cancel", null, "Close", 
		new Runnable()
		{
			@Override public void run()
			{
				new AsyncTask<Void, Void, Void>()
				{
					@Override public Void doInBackground(Void ... params)
					{
						Net.wrappedHttpPost("https://api.service.example/app/conversationClose",
						new String[][]
						{
							{ "token",				ZallaRio.getPreference("session.token") },
							{ "conversationtoken",	getIntent().getStringExtra("conversationToken") },
						});
						
						getLayout().post(new Runnable()
						{
							@Override public void run()
							{
								finish();
							}
						});
						
						return null;
					}
				}
				.execute();
			}
		}, false, false);
	}
	
	/**
	 * Removes the toolbar actions before adding Mute and Close again, because this runs both at
	 * start-up and after every mute toggle.
	 */
	public void rebuildOptions()
	{
		getToolbar().removeActions();
		
		addAction("Mute", muted ? R.drawable.ic_volume_mute : R.drawable.ic_volume_up,
			new Runnable() { public void run() { toggleMute(); } });
		
		addAction("Close", R.drawable.ic_check, 
			new Runnable() { public void run() { toggleClose(); } });
	}
	
	/**
	 * The view tree is attached before the intent is read, so the chat screen is in place even if
	 * a later step throws. The catch then skips the rest of the setup, including the first
	 * refresh.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getContentFragmentLayout().addView(getRefreshLayout());		
		try
		{
			muted = getIntent().getBooleanExtra("muted", false);
			setTitle(getIntent().getStringExtra("customerName"));
			setToolbarColor(getResources().getColor(R.color.TINT));
			setNavigationButtonAsBack();
			setBackButtonBehavior(SupportActivity.BackButtonBehavior.FINISH_ACTIVITY);
			
			rebuildOptions();
			refreshConversation();
		}
		catch (Exception e) { }
		
	}
	
	/**
	 * Every call to finish, including the one after closing the conversation, first tells the
	 * conversations list to reload so it shows the change.
	 */
	@Override
	public void finish()
	{
		ConversationsFragment.getInstance().refresh();
		super.finish();
	}
}

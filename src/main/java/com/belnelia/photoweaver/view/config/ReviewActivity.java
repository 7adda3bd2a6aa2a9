/*
 * Runs a feedback conversation screen. On creation it fetches this device's earlier feedback on a
 * background thread, and each tap on the send button starts a new thread that posts the typed
 * text. Both kinds of thread report back through ReviewHandler, which runs on the UI thread,
 * replaces or appends to reviewList and refreshes the adapter. The adapter reads reviewList
 * directly on every call, so any change shows after notifyDataSetChanged. Rows of type 0 are drawn
 * as outgoing messages and all other rows as incoming ones.
 */
package com.belnelia.photoweaver.view.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyReturn;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.model.Network.ChatMsg;

import java.util.ArrayList;
import java.util.List;

public class ReviewActivity extends Activity {

	/**
	 * These codes are the msg.what values the worker threads post to ReviewHandler: 0 and 1 come
	 * from sending, 2 and 3 from fetching.
	 */
	private static final int SENDFAILED = 0;
	private static final int SENDSUCCESS = 1;
	private static final int GETFAILED = 2;
	private static final int GETSUCCESS = 3;

	/**
	 * The send thread assigns this before posting SENDFAILED, and the handler then reads it for
	 * the toast.
	 */
	private String error_msg;
	private SharedPreferences preferences;

	private ListView reviewListView;
	private EditText reviewEdiText;
	private TextView sendButton;

	/**
	 * Only the UI thread touches this list: the handler replaces it or appends to it, and the
	 * adapter reads it. Worker threads hand over new lists inside a Message.
	 */
	private List<ChatMsg> reviewList = new ArrayList<ChatMsg>();
	private Network network = null;
	private GetChatMessageThread getChatMessageThread = null;
	private SendChatMessageThread sendChatMessageThread = null;

	private ChatMsgViewAdapter chatMsgViewAdapter = null;
	private Context context = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);

		preferences = getSharedPreferences("photoweaver", MODE_PRIVATE);

		// initData has to run first because it creates the adapter and the fetch thread that
		// initView and the start call below use.
		initData();
		initView();

		// The fetch starts only after initView, so the handler already has a list view and an
		// adapter to update when the result arrives.
		getChatMessageThread.start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so it runs on the UI thread
	 * and may touch views. GETFAILED reaches it but matches no case.
	 */
	private Handler ReviewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GETSUCCESS:
				// Only the reference is swapped here. This works because the adapter reads the
				// field on each call and keeps no copy of its own.
				reviewList = (List<ChatMsg>) msg.obj;
				chatMsgViewAdapter.notifyDataSetChanged();
				// Selecting the position just past the last row scrolls the view to the newest
				// message.
				reviewListView.setSelection(reviewList.size());
				break;

			case SENDSUCCESS:
				// 添加对话内容
				ChatMsg cm = network.new ChatMsg();
				// The text that was sent, trimmed.
				cm.text = ((String) msg.obj).trim();
				// Type 0 makes getView use the outgoing layout. The reply below uses type 1, which
				// gives the incoming layout.
				cm.type = 0;
				reviewList.add(cm);

				// This acknowledgement is built locally and shown after every successful send. It
				// is not taken from the server's answer.
				ChatMsg reply = network.new ChatMsg();
				reply.text = "感谢您的宝贵意见，我们将尽快给予回复。";
				reply.type = 1;
				reviewList.add(reply);
				chatMsgViewAdapter.notifyDataSetChanged();
				reviewListView.setSelection(reviewList.size());
				// 按钮恢复可点击
				sendButton.setAlpha(1);
				sendButton.setClickable(true);
				reviewEdiText.setText("");
				break;

			case SENDFAILED:
				Toast.makeText(context, error_msg, Toast.LENGTH_SHORT).show();
				// The button is enabled again so the user can retry. Unlike the success case, the
				// edit text is left as it is, so the typed text is kept.
				sendButton.setAlpha(1);
				sendButton.setClickable(true);
				break;
			}

		}
	};

	/**
	 * The telephony device ID serves as the feedback author's identifier, both for sending and for
	 * fetching.
	 */
	private String getDeviceID(Context context) {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		context = this;
		network = new Network(context);
		reviewList = new ArrayList<ChatMsg>();
		// Together with the thread's fixed start of 0, this -1 is passed unchanged to getReviews,
		// which decides what it means.
		getChatMessageThread = new GetChatMessageThread(getDeviceID(context), -1);
		chatMsgViewAdapter = new ChatMsgViewAdapter(context);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		reviewListView = (ListView) findViewById(R.id.review_listview);
		reviewEdiText = (EditText) findViewById(R.id.review_edit);
		sendButton = (TextView) findViewById(R.id.review_send);

		// 设置适配器
		reviewListView.setAdapter(chatMsgViewAdapter);

		// 发送消息按钮触发事件
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// Input that is empty or only whitespace just shows a toast and starts no thread.
				if (!reviewEdiText.getText().toString().trim().equals("")) {
					// 发送后button按钮不可点，变为半透明
					// 获取意见内容
					String chatContent = reviewEdiText.getText().toString();
					// 发送意见内容线程：
					sendChatMessageThread = new SendChatMessageThread(
							getDeviceID(context), chatContent);
					sendChatMessageThread.start();

					// The button stays dimmed and unclickable until the reply restores it.
					sendButton.setAlpha(0.6f);
					sendButton.setClickable(false);

				} else {
					Toast.makeText(context, "请输入您的宝贵意见", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

	}

	/**
	 * 发送反馈线程
	 * 
	 */
	private class SendChatMessageThread extends Thread {

		private String id = null;
		private String chatContent = null;
		/**
		 * Each thread has its own Message and posts it once. A new thread is created for every
		 * click.
		 */
		private Message msg = new Message();
		private MyReturn myReturn = new MyReturn();

		/**
		 * 发送反馈
		 * 
		 * @param id
		 *            反馈人id
		 * @param chatContent
		 *            反馈内容
		 */
		public SendChatMessageThread(String id, String chatContent) {
			this.id = id;
			this.chatContent = chatContent;
		}

		public void run() {
			// This network call blocks, which is why it runs on the worker thread and not on the
			// UI thread.
			myReturn = network.sendReview(id, chatContent);

			if (myReturn.success) {
				msg.obj = chatContent;
				msg.what = SENDSUCCESS;
				ReviewHandler.sendMessage(msg);
			} else {
				error_msg = myReturn.error_msg;
				ReviewHandler.sendEmptyMessage(SENDFAILED);
			}
		}
	}

	/**
	 * 获取反馈线程
	 * 
	 */
	private class GetChatMessageThread extends Thread {

		private int start = 0;
		private int size = -1;
		private String id = null;
		private Message msg = new Message();
		private List<ChatMsg> list = null;

		/**
		 * 获取反馈
		 * 
		 * @param id
		 *            反馈人id
		 * @param size
		 *            个数
		 */
		public GetChatMessageThread(String id, int size) {
			this.id = id;
			this.size = size;
		}

		public void run() {
			list = new ArrayList<ChatMsg>();
			list = network.getReviews(id, start, size);
			// An empty result posts GETFAILED, so the list keeps the empty state it was given in
			// initData.
			if (list.size() != 0) {
				msg.obj = list;
				msg.what = GETSUCCESS;
				ReviewHandler.sendMessage(msg);
			} else {
				ReviewHandler.sendEmptyMessage(GETFAILED);
			}
		}
	}

	protected void send(String msg) {

	}

	/**
	 * The row count and the row data both come straight from the activity's reviewList.
	 */
	private class ChatMsgViewAdapter extends BaseAdapter {

		private Context context;

		public ChatMsgViewAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return reviewList.size();
		}

		@Override
		public Object getItem(int position) {
			return reviewList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A new row is inflated on every call and convertView is not reused. For example, type 0
		 * inflates item_msg_send and fills send_chatcontent, while type 1 inflates item_msg_get
		 * and fills get_chatcontent.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ChatMsg cm = reviewList.get(position);
			Log.d("review", "text:" + cm.text + "|| type:" + cm.type);
			ViewHolder viewHolder = new ViewHolder();
			// 发送的消息
			if (cm.type == 0) {
				view = LayoutInflater.from(context).inflate(
						R.layout.item_msg_send, null);
				viewHolder.chatThumb = (ImageView) view
						.findViewById(R.id.send_userhead);
				viewHolder.chatContent = (TextView) view
						.findViewById(R.id.send_chatcontent);
				// 收到的消息
			} else {
				view = LayoutInflater.from(context).inflate(
						R.layout.item_msg_get, null);
				viewHolder.chatThumb = (ImageView) view
						.findViewById(R.id.get_userhead);
				viewHolder.chatContent = (TextView) view
						.findViewById(R.id.get_chatcontent);
			}
			// Empty text leaves the layout's default text in place.
			if (!cm.text.equals("")) {
				viewHolder.chatContent.setText(cm.text);
			}

			return view;
		}

		private class ViewHolder {
			ImageView chatThumb = null;
			TextView chatContent = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The app icon is hidden and an up arrow is shown, which onOptionsItemSelected handles by
		// finishing.
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// The up arrow closes this screen and returns to the activity that opened it.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}

/*
 * Shows a one-to-one text conversation with the peer given by the "userId" intent extra, titled
 * with the "userName" extra. initData reads the extras and initView finds the widgets.
 * initCodeLogic binds ChatAdapter to the shared messages list and loads the history, so it relies
 * on both earlier steps. Sending passes the text to the chat client and then reloads the whole
 * conversation into that same list.
 */
package com.obronia.gcceo.activity;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.base.SuperBaseAdapter;
import com.obronia.gcceo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>即时聊天：与userId（对方的环信账号，即手机号）单聊，标题为userName
 */
public class ChatActivity extends SuperActivity {
    private TextView title;
    private LinearLayout backBtn;
    private ListView chatList;
    private EditText chatMsg;
    private Button sendBtn;

    /**
     * userId is the peer id from the intent; it addresses sent messages, keys the conversation
     * lookup and is compared against each sender in ChatAdapter.
     */
    private String userId, userName;
    /**
     * ChatAdapter holds this same list object, so showMessages clears and refills it in place
     * rather than replacing it; a new list would leave the adapter showing stale data.
     */
    private List<EMMessage> messages = new ArrayList<>();
    private ChatAdapter chatAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    protected void initData() {
        super.initData();
        userId = getIntent().getStringExtra("userId");
        userName = getIntent().getStringExtra("userName");
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        chatList = (ListView) findViewById(R.id.lv_chat);
        chatMsg = (EditText) findViewById(R.id.et_chatMsg);
        sendBtn = (Button) findViewById(R.id.btn_chatSend);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        title.setText(userName);
        backBtn.setVisibility(View.VISIBLE);
        chatAdapter = new ChatAdapter(activity, messages);
        chatList.setAdapter(chatAdapter);
        // Loads any existing history as soon as the adapter is attached.
        showMessages();
    }

    @Override
    protected void setListener() {
        super.setListener();
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityFinish();
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    /**
     * 发送文字消息
     */
    private void sendMessage() {
        // Trimming means input made only of spaces counts as empty and gets the chat_empty toast
        // instead of being sent.
        String content = chatMsg.getText().toString().trim();
        if (content.isEmpty()) {
            ToastUtil.showMessage(activity, R.string.chat_empty);
            return;
        }
        // The text message is created for userId and handed to the chat client; the input is then
        // cleared and the list rebuilt from the client's conversation.
        EMClient.getInstance().chatManager().sendMessage(EMMessage.createTxtSendMessage(content, userId));
        chatMsg.setText("");
        showMessages();
    }

    /**
     * 显示与对方的全部消息
     */
    private void showMessages() {
        // Rebuilds from scratch each time, so nothing is duplicated when the same message is read
        // back again.
        messages.clear();
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userId);
        // The null check leaves the list empty when the client has no conversation for userId yet.
        if (conversation != null) {
            messages.addAll(conversation.getAllMessages());
        }
        chatAdapter.notifyDataSetChanged();
        // Jumps to the last entry so the newest message is in view.
        chatList.setSelection(messages.size() - 1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // Back is consumed by returning true after activityFinish, so default back handling does
        // not also run; every other key goes to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * 消息列表：发送人、内容
     */
    private class ChatAdapter extends SuperBaseAdapter<EMMessage> {

        ChatAdapter(Context context, List<EMMessage> listData) {
            super(context, listData);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.view_item_chat;
        }

        @Override
        protected void bindViewDatas(ViewHolder viewHolder, EMMessage data, int position) {
            TextView from = viewHolder.getView(R.id.tv_chatFrom);
            TextView text = viewHolder.getView(R.id.tv_chatText);
            // A message whose sender equals userId is labelled with the peer's name; every other
            // message, including those sent from this device, gets the chat_me string.
            from.setText(userId != null && userId.equals(data.getFrom()) ? userName : getString(R.string.chat_me));
            // The cast requires each message in the conversation to carry a text body.
            text.setText(((EMTextMessageBody) data.getBody()).getMessage());
        }
    }
}

/*
 * Shows a fixed list of message codes as text rows in a RecyclerView and reports the tapped code
 * to a listener. Each holder is inflated from one item layout and bound with the text
 * GameImages.getMessage gives for the code at its position. Its click handler reads the holder's
 * current position to pick the code. The listener is optional and can be replaced at any time.
 */
package com.nortavo.game.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortavo.game.cache.AppUtils;
import com.nortavo.game.cache.GameImages;
import com.nortavo.queen.game.R;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the codes from AppUtils.getMessageCodes() as text messages.
 */
public class MessageAdapter extends RecyclerView.Adapter {

    public interface OnMessageSelectedListener {

        void onMessageSelected(String message);
    }

    private OnMessageSelectedListener listener;

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Built once per adapter from the code array; its size is the item count and its order the
     * display order.
     */
    private final List<String> messages = Arrays.asList(AppUtils.getMessageCodes());

    public MessageAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setListener(OnMessageSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only makes MessageViewHolder instances.
        bindMessageHolder((MessageViewHolder) holder, position);
    }

    public MessageViewHolder createMessageHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(inflater.inflate(
            R.layout.item_message, parent, false));
    }

    public void bindMessageHolder(MessageViewHolder holder, int position) {
        holder.textView.setText(
            GameImages.getMessage(context, messages.get(position)));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView_messageItem);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so a recycled holder reports the message
                    // it shows now; with no listener the tap is ignored.
                    if (listener != null) listener.onMessageSelected(messages.get(getAdapterPosition()));
                }
            });
        }
    }
}

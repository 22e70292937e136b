/*
 * Shows a fixed list of emoji codes as images in a RecyclerView and reports the tapped code to a
 * listener. Holders are inflated from one item layout and bound by looking up the drawable for the
 * code at their position. Each holder's click handler reads its current position to pick the code.
 * The listener is optional and can be set or replaced at any time.
 */
package com.nortavo.game.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortavo.game.cache.AppUtils;
import com.nortavo.game.cache.GameImages;
import com.nortavo.queen.game.R;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the codes from AppUtils.getEmojiCodes() as emoji images.
 */
public class EmojiAdapter extends RecyclerView.Adapter {

    public interface OnEmojiSelectedListener {

        void onEmojiSelected(String emoji);
    }

    private OnEmojiSelectedListener listener;

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Built once per adapter from the code array; its size is the item count and its order the
     * display order.
     */
    private final List<String> emojis = Arrays.asList(AppUtils.getEmojiCodes());

    public EmojiAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setListener(OnEmojiSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEmojiHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only makes EmojiViewHolder instances.
        bindEmojiHolder((EmojiViewHolder) holder, position);
    }

    public EmojiViewHolder createEmojiHolder(ViewGroup parent, int viewType) {
        return new EmojiViewHolder(inflater.inflate(
            R.layout.item_emoji, parent, false));
    }

    public void bindEmojiHolder(EmojiViewHolder holder, int position) {
        holder.imageView.setImageDrawable(
            GameImages.getEmojiDrawable(context, emojis.get(position)));
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    class EmojiViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        EmojiViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.emojiView_emojiItem);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not bind time, so a recycled holder
                    // reports the emoji it now shows; with no listener the tap is ignored.
                    if (listener != null) listener.onEmojiSelected(emojis.get(getAdapterPosition()));
                }
            });
        }
    }
}

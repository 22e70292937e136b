/*
 * Maps game codes to images and text, and loads avatars into ImageViews through Glide. Rank, emoji
 * and message ids pick among fixed resources, with a fallback for unmatched values. loadAvatar and
 * loadAvatarWithPlaceholder first use isKnownAvatarKey to send a key down the resource path or the
 * URL path, and resource keys become drawable ids through getAvatarResourceId. The plain avatar
 * path hands bitmaps to custom targets that draw them circular, except the four token images; the
 * placeholder path lets Glide set the view directly. Every method is static and the class holds no
 * fields.
 */
package com.nortavo.game.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.nortavo.game.LudoApp;
import com.nortavo.queen.game.R;

public class GameImages {

    /**
     * Ranks 1 and 2 get their own trophy. Rank 3 and every other value, including 0, negatives and
     * ranks above 3, fall to the third-place trophy, so rank 5 shows the same image as rank 3.
     */
    public static Drawable getTrophyDrawable(Context context, int rank) {
        Drawable drawable;
        switch (rank) {
            case 1:
                drawable = ContextCompat.getDrawable(context, R.drawable.winning_trophy);
                break;

            case 2:
                drawable = ContextCompat.getDrawable(context, R.drawable.second_trophy);
                break;

            case 3:
            default:
                drawable = ContextCompat.getDrawable(context, R.drawable.third_trophy);
                break;
        }

        return drawable;

    }

    /**
     * Uses the same rank rule as getTrophyDrawable, applied to the win badges; for example, rank 4
     * yields win_3.
     */
    public static Drawable getWinDrawable(Context context, int rank) {
        Drawable drawable;
        switch (rank) {
            case 1:
                drawable = ContextCompat.getDrawable(context, R.drawable.win_1);
                break;

            case 2:
                drawable = ContextCompat.getDrawable(context, R.drawable.win_2);
                break;

            case 3:
            default:
                drawable = ContextCompat.getDrawable(context, R.drawable.win_3);
                break;
        }

        return drawable;

    }

    /**
     * Both pivot types are RELATIVE_TO_SELF, so pivotX and pivotY are fractions of the view's own
     * size and 0.5f, 0.5f spins around the centre. duration is in milliseconds, and repeatCount
     * counts extra runs after the first (Animation.INFINITE for endless).
     */
    public static void startRotateAnimation(View view,
                                            float fromDegree,
                                            float toDegrees,
                                            float pivotX, float pivotY,
                                            int duration, int repeatCount) {
        RotateAnimation rotate = new RotateAnimation(fromDegree, toDegrees,
                Animation.RELATIVE_TO_SELF, pivotX,
                Animation.RELATIVE_TO_SELF, pivotY);
        rotate.setDuration(duration);
        rotate.setRepeatCount(repeatCount);
        // Linear interpolation keeps the angular speed constant, so repeated turns join without
        // easing at each boundary.
        rotate.setInterpolator(new LinearInterpolator());
        // Keeps the final angle after the last repeat instead of snapping back to fromDegree.
        rotate.setFillAfter(true);
        // setAnimation attaches the rotation without scheduling it, and start() then has it begin
        // on the next frame the view draws.
        view.setAnimation(rotate);
        rotate.start();
    }

    /**
     * Null and empty keys get whatever fallback getAvatarResourceId returns, as do other keys
     * that are not image addresses. An image address (one with a scheme, such as https://) is
     * loaded from there.
     */
    public static void loadAvatar(final Context context,
                                  final ImageView view,
                                  String image) {
        // A null key cannot reach isKnownAvatarKey, since its string switch would throw
        // NullPointerException, so null and empty keys are routed here first.
        if (image == null || image.isEmpty()) {
            int drawableId = getAvatarResourceId("");
            loadResourceImage(context, drawableId, view);
            return;
        }

        // Any key without "://" counts as known, so a misspelled name such as "avtar11" also lands
        // here and gets the fallback id rather than being fetched as a URL.
        if (isKnownAvatarKey(image)) {
            int drawableId = getAvatarResourceId(image);
            loadResourceImage(context, drawableId, view);
            return;
        }

        // Only keys containing "://" reach this network load.
        loadUrlImage(context, image, view);
    }

    private static void loadUrlImage(final Context context,
                                     final String url,
                                     final ImageView view) {
        // asBitmap makes Glide decode to a Bitmap that the target can wrap. centerCrop fills the
        // view's bounds before the circle is cut, so the round image has no empty edges.
        Glide.with(context)
                .load(url)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(view) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable f =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        f.setCircular(true);
                        view.setImageDrawable(f);
                    }
                });
    }

    /**
     * The four token ids set the loaded bitmap directly. Every other id goes through the extra
     * centerCrop() step and the RoundedBitmapDrawableFactory.create / setCircular(true) wrapping
     * before display, the same chain loadUrlImage uses.
     */
    private static void loadResourceImage(final Context context, int drawableId, final ImageView view) {
        // The cases compare generated resource ids, so they match only when getAvatarResourceId
        // returned one of the four token ids.
        switch (drawableId) {
            case R.drawable.blue_token:
            case R.drawable.green_token:
            case R.drawable.red_token:
            case R.drawable.yellow_token:
                Glide.with(context)
                        .load(drawableId)
                        .asBitmap()
                        .into(new BitmapImageViewTarget(view) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                // Token art is shown square and uncropped, keeping the token's own
                                // shape.
                                view.setImageBitmap(resource);
                            }
                        });
                break;
            default:
                Glide.with(context)
                        .load(drawableId)
                        .asBitmap()
                        .centerCrop()
                        .into(new BitmapImageViewTarget(view) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable f = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                f.setCircular(true);
                                view.setImageDrawable(f);
                            }
                        });
                break;
        }
    }

    /**
     * Compares with equals on the argument, so a null image would throw; both callers pass ""
     * instead of null. Each known key maps to one drawable, but the numbering does not run in
     * step: "bike1" gives dp11, "car1" gives dp14 and "cartoon1" gives dp17.
     */
    private static int getAvatarResourceId(String image) {
        int drawableId = R.drawable.dp8;

        if (image.equals("redtoken")) {
            drawableId = R.drawable.red_token;
        } else if (image.equals("greentoken")) {
            drawableId = R.drawable.green_token;
        } else if (image.equals("bluetoken")) {
            drawableId = R.drawable.blue_token;
        } else if (image.equals("yellowtoken")) {
            drawableId = R.drawable.yellow_token;
        } else if (image.equals("avtar1")) {
            drawableId = R.drawable.dp1;
        } else if (image.equals("avtar2")) {
            drawableId = R.drawable.dp2;
        } else if (image.equals("avtar3")) {
            drawableId = R.drawable.dp3;
        } else if (image.equals("avtar4")) {
            drawableId = R.drawable.dp4;
        } else if (image.equals("avtar5")) {
            drawableId = R.drawable.dp5;
        } else if (image.equals("avtar6")) {
            drawableId = R.drawable.dp6;
        } else if (image.equals("avtar7")) {
            drawableId = R.drawable.dp7;
        } else if (image.equals("avtar8")) {
            drawableId = R.drawable.dp8;
        } else if (image.equals("avtar9")) {
            drawableId = R.drawable.dp9;
        } else if (image.equals("avtar10")) {
            drawableId = R.drawable.dp10;
        } else if (image.equals("robo_avtar1")) {
            drawableId = R.drawable.robot_1;
        } else if (image.equals("robo_avtar2")) {
            drawableId = R.drawable.robot_2;
        } else if (image.equals("robo_avtar3")) {
            drawableId = R.drawable.robot_3;
        } else if (image.equals("default_avatar")) {
            drawableId = R.drawable.dp8;
        } else if (image.equals("car1")) {
            drawableId = R.drawable.dp14;
        } else if (image.equals("car2")) {
            drawableId = R.drawable.dp15;
        } else if (image.equals("car3")) {
            drawableId = R.drawable.dp16;

        } else if (image.equals("bike1")) {
            drawableId = R.drawable.dp11;
        } else if (image.equals("bike2")) {
            drawableId = R.drawable.dp12;
        } else if (image.equals("bike3")) {
            drawableId = R.drawable.dp13;

        } else if (image.equals("cartoon1")) {
            drawableId = R.drawable.dp17;
        } else if (image.equals("dp18")) {
            drawableId = R.drawable.dp18;
        } else if (image.equals("dp19")) {
            drawableId = R.drawable.dp19;
        } else if (image.equals("dp20")) {
            drawableId = R.drawable.dp20;

        } else if (image.equals("flower1")) {
            drawableId = R.drawable.dp21;
        } else if (image.equals("flower2")) {
            drawableId = R.drawable.dp22;
        } else if (image.equals("flower3")) {
            // flower3 resolves to d23, the same id the fallback branch picks when the app context
            // is available, so it looks the same as an unknown key.
            drawableId = R.drawable.d23;
        }

        else {
            // Every key not listed above ends here, so the dp8 start value only survives through
            // avtar8 and default_avatar. The result is 0 when LudoApp.getAppContext() returns
            // null, and that id is passed on to the loader unchanged.
            drawableId = LudoApp.getAppContext() != null ? R.drawable.d23 : 0;
        }
        return drawableId;
    }

    // Keys that are not image addresses are local resources; unknown ones get a fallback in
    // getAvatarResourceId.
    private static boolean isKnownAvatarKey(String key) {
        switch (key) {
            case "redtoken":
            case "greentoken":
            case "bluetoken":
            case "yellowtoken":
            case "avtar1":
            case "avtar2":
            case "avtar3":
            case "avtar4":
            case "avtar5":
            case "avtar6":
            case "avtar7":
            case "avtar8":
            case "avtar9":
            case "avtar10":
            case "robo_avtar1":
            case "robo_avtar2":
            case "robo_avtar3":
            case "default_avatar":
            case "car1":
            case "car2":
            case "car3":
            case "bike1":
            case "bike2":
            case "bike3":
            case "cartoon1":
            case "dp18":
            case "dp19":
            case "dp20":
            case "flower1":
            case "flower2":
            case "flower3":
                return true;
            default:
                return !key.contains("://");
        }
    }

    /**
     * Uses the same key handling as loadAvatar. placeholderId, a drawable resource, goes to the
     * same three builder calls on both the resource and URL paths, and the result is applied
     * straight to the view without the drawable wrapping.
     */
    public static void loadAvatarWithPlaceholder(Context context,
                                                 ImageView view,
                                                 String image,
                                                 int placeholderId) {

        if (image == null || image.isEmpty()) {
            int drawableId = getAvatarResourceId("");
            loadResourceImageWithPlaceholder(context, drawableId, view, placeholderId);
            return;
        }

        if (isKnownAvatarKey(image)) {
            int drawableId = getAvatarResourceId(image);
            loadResourceImageWithPlaceholder(context, drawableId, view, placeholderId);
            return;
        }

        loadUrlImageWithPlaceholder(context, image, view, placeholderId);
    }

    private static void loadUrlImageWithPlaceholder(final Context context,
                                                    final String url,
                                                    final ImageView view,
                                                    final int placeholderId) {
        // Glide shows the placeholder while the request runs, the fallback when the model is null,
        // and the error image when loading fails, so one id covers all three states. into(view)
        // then sets the center-cropped image with no circular wrapping.
        Glide.with(context)
                .load(url)
                .placeholder(placeholderId)
                .fallback(placeholderId)
                .error(placeholderId)
                .centerCrop()
                .into(view);
    }

    private static void loadResourceImageWithPlaceholder(final Context context,
                                                         final int drawableId,
                                                         final ImageView view,
                                                         final int placeholderId) {

        // The model here is a boxed resource id and never null, so the fallback state does not
        // arise; placeholder and error still apply.
        Glide.with(context)
                .load(drawableId)
                .placeholder(placeholderId)
                .fallback(placeholderId)
                .error(placeholderId)
                .centerCrop()
                .into(view);
    }


    /**
     * Eight codes map to emoji resources out of numeric order ("22" gives emoji4, "24" gives
     * emoji2). Any other code, including a message id such as "3", falls back to emoji5, the same
     * image as "28". A null code throws NullPointerException from the string switch.
     */
    public static Drawable getEmojiDrawable(Context context, String emojiId) {
        Drawable drawable;
        switch (emojiId) {
            case "11":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji1);
                break;

            case "22":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji4);
                break;

            case "23":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji3);
                break;

            case "24":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji2);
                break;

            case "25":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji8);
                break;

            case "26":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji7);
                break;

            case "27":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji6);
                break;

            case "28":
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji5);
                break;

            default:
                drawable = ContextCompat.getDrawable(context, R.drawable.emoji5);
                break;
        }
        return drawable;
    }

    /**
     * Ids "1" to "10" index the messages array at id minus one, so "4" reads index 3. Any other id
     * reads index 9, the same text as "10", so the array needs at least ten entries. The array is
     * fetched from resources again on every call.
     */
    public static String getMessage(Context context, String messageId) {
        String message;
        switch (messageId) {
            case "1":
                message = context.getResources().getStringArray(R.array.messages)[0];
                break;

            case "2":
                message = context.getResources().getStringArray(R.array.messages)[1];
                break;

            case "3":
                message = context.getResources().getStringArray(R.array.messages)[2];
                break;

            case "4":
                message = context.getResources().getStringArray(R.array.messages)[3];
                break;

            case "5":
                message = context.getResources().getStringArray(R.array.messages)[4];
                break;

            case "6":
                message = context.getResources().getStringArray(R.array.messages)[5];
                break;

            case "7":
                message = context.getResources().getStringArray(R.array.messages)[6];
                break;

            case "8":
                message = context.getResources().getStringArray(R.array.messages)[7];
                break;

            case "9":
                message = context.getResources().getStringArray(R.array.messages)[8];
                break;

            case "10":
                message = context.getResources().getStringArray(R.array.messages)[9];
                break;

            default:
                message = context.getResources().getStringArray(R.array.messages)[9];
                break;
        }
        return message;
    }

    /**
     * True for exactly the eight codes that getEmojiDrawable maps explicitly, so a true result
     * means that method will not use its default image; message ids "1" to "10" all return false.
     */
    public static boolean isEmojiCode(String code) {
        switch (code) {
            case "11":
            case "22":
            case "23":
            case "24":
            case "25":
            case "26":
            case "27":
            case "28":
                return true;
            default:
                return false;
        }
    }


}

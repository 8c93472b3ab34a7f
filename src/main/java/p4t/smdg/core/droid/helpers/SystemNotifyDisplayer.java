/*
 * Builds and posts Android status-bar notifications that open SMActivity when tapped. Each public
 * entry point prepares a NotificationCompat.Builder and an Intent carrying optional extras. Every
 * path ends in continueShowNotify, which wraps the intent in a PendingIntent, overrides some
 * fields of the built Notification and posts it under the given ID. showPersonalChatNotify first
 * loads the sender's profile and avatar asynchronously, so it posts later from a callback, while
 * both showNotify overloads post at once. Posting with an ID that is already in use replaces that
 * notification.
 */
package p4t.smdg.core.droid.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.List;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.ui.managers.photo.NextPhotoManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.Strings;

public class SystemNotifyDisplayer {

    /**
     * These notification IDs also serve as PendingIntent request codes; all chat notifications
     * share one ID, so a newer chat notification replaces the older one.
     */
    public static final int NOTIFICATION_CHAT_ID = 42309982;
    public static final int NOTIFICATION_PAYMENT_ID = 42309983;

    public static void cancelNotify(int type_id) {
        NotificationManager notificationManager = (NotificationManager) GeneralInfo.getInstance().getAppContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(type_id);
    }

    /**
     * It posts only when the user lookup returns at least one entry with a non-empty huge photo
     * URL; otherwise, or if the lookup fails, no notification appears. For msgType 8 or 24 the
     * title becomes titleRes2 and no body text is set; any other type keeps titleRes and adds the
     * text. The avatar is requested at 128 converted by calculatePixels, and a failed download
     * still posts the notification, only without the large icon.
     */
    public static void showPersonalChatNotify(final String userID, final int msgType, final int icon, final int titleRes, final int titleRes2, final int text, final Bundle extras, final int notification_id) {
        final Context tmpContext = GeneralInfo.getInstance().getAppContext();
        final NotificationCompat.Builder tmpBuilder = new NotificationCompat.Builder(tmpContext)
                .setSmallIcon(icon)
                .setAutoCancel(true)
                .setContentTitle(tmpContext.getString(titleRes));
        final Intent tmpResultIntent = new Intent(tmpContext, SMActivity.class);

        UserInfoManager.getInstance().loadUsersInfoOurServers(userID, new ITypedListener<List<UserInfo>>() {
            @Override
            public void onCall(List<UserInfo> usersArray) {
                if (usersArray != null && usersArray.size() > 0) {

                    UserInfo tmpInfo = usersArray.get(0);
                    // пытаемся скачать и установить фото пользователя

                    String tmpBigPhotoUri = tmpInfo.mPhoto_url_huge;

                    if (Strings.notNullOrZeroLen(tmpBigPhotoUri)) {

                        // 8 - лайк от собеседника, 24 - ответ на лайк
                        switch (msgType) {
                            case 8:
                            case 24:
                                tmpBuilder.setContentTitle(tmpContext.getString(titleRes2));
                                break;
                            default:
                                tmpBuilder.setContentText(tmpContext.getString(text));
                                break;
                        }

                        if (extras != null) {
                            tmpResultIntent.putExtras(extras);
                        }

                        int tmpAvaSize = GeneralInfo.getInstance().calculatePixels(128);
                        NextPhotoManager.getInstance().getBitmap(hashCode(), tmpBigPhotoUri, tmpAvaSize, tmpAvaSize, false, new ITypedListener<Bitmap>() {
                            @Override
                            public void onCall(Bitmap bitmap) {

                                tmpBuilder.setLargeIcon(bitmap);
                                continueShowNotify(tmpBuilder, tmpResultIntent, notification_id);
                            }
                        }, new IErrorListener() {
                            @Override
                            public void onError(Object... args) {
                                continueShowNotify(tmpBuilder, tmpResultIntent, notification_id);
                            }
                        });
                    }
                }
            }
        }, new IErrorListener() {
            @Override
            public void onError(Object... args) {
                // не нашли юзера с заданным ИД (ошибка)
                GeneralInfo.getInstance().sendWarning(new Exception("SystemNotifyManager :: user have wrong user (userID) :" + userID), false);
            }
        });
    }

    public static void showNotify(final int icon, final String title, final String text, final Bundle extras, final int notification_id) {
        Context tmpContext = GeneralInfo.getInstance().getAppContext();
        NotificationCompat.Builder tmpBuilder = new NotificationCompat.Builder(tmpContext)
                .setSmallIcon(icon)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text);

        show(tmpBuilder, extras, notification_id);
    }

    /**
     * Resource ID 0 stands for no text and becomes an empty string, since 0 is never a valid
     * Android resource ID.
     */
    public static void showNotify(final int icon, final int title, final int text, final Bundle extras, final int notification_id) {
        Context tmpContext = GeneralInfo.getInstance().getAppContext();
        NotificationCompat.Builder tmpBuilder = new NotificationCompat.Builder(tmpContext)
                .setSmallIcon(icon)
                .setAutoCancel(true)
                .setContentTitle(title == 0 ? "" : tmpContext.getString(title))
                .setContentText(text == 0 ? "" : tmpContext.getString(text));

        show(tmpBuilder, extras, notification_id);
    }

    /**
     * The shared tail of both showNotify overloads: it targets SMActivity, attaches the extras if
     * given and hands off to continueShowNotify.
     */
    private static void show(final NotificationCompat.Builder builder, final Bundle extras, final int notification_id) {
        Context tmpContext = GeneralInfo.getInstance().getAppContext();
        Intent tmpResultIntent = new Intent(tmpContext, SMActivity.class);
        if (extras != null) {
            tmpResultIntent.putExtras(extras);
        }
        continueShowNotify(builder, tmpResultIntent, notification_id);
    }

    private static void continueShowNotify(NotificationCompat.Builder mBuilder, Intent resultIntent, int notification_id){
        // Cancelling first removes any notification still shown with this ID before the new one is
        // posted.
        cancelNotify(notification_id);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP together with SINGLE_TOP reuses a running SMActivity, removing any activities
        // above it and delivering the intent to it, instead of stacking a new instance.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Adds the Intent that starts the Activity to the top of the stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(GeneralInfo.getInstance().getAppContext());
        // Adds the parent activities declared for SMActivity in the manifest ahead of the result
        // intent.
        stackBuilder.addParentStack(SMActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The notification ID is the request code, so each kind of notification keeps its own
        // PendingIntent and extras; FLAG_UPDATE_CURRENT gives it the latest post's extras.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(GeneralInfo.getInstance().getAppContext(),
                        notification_id,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) GeneralInfo.getInstance().getAppContext().getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        Notification tmpNot = mBuilder.build();
        // Plain assignment replaces every flag the builder set and leaves only auto-cancel, so
        // FLAG_SHOW_LIGHTS has to be OR-ed in afterwards. The icon field is set to the app's
        // notification drawable whatever icon was passed in.
        tmpNot.flags = Notification.FLAG_AUTO_CANCEL;
        tmpNot.icon = R.drawable.ic_notification;
        // The LED blinks yellow, one second on and one second off.
        tmpNot.ledARGB = Color.YELLOW;
        tmpNot.flags |= Notification.FLAG_SHOW_LIGHTS;
        tmpNot.ledOnMS = 1000;
        tmpNot.ledOffMS = 1000;

        mNotificationManager.notify(notification_id, tmpNot);
    }
}

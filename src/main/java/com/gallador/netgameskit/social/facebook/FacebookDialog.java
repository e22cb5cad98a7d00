/*
 * Opens Facebook share and game request dialogs for native code and reports each outcome back by
 * id. Each show method takes the next value of a static counter, posts the dialog work to the UI
 * thread and returns the id at once. Later, the result handler registered on
 * FacebookService.callbackManager calls onDialogCompletes with that id, an error code and optional
 * string results. The callback manager is created in FacebookService.onCreate, and the handlers
 * are called only when FacebookService.onActivityResult passes results to it.
 */
package com.gallador.netgameskit.social.facebook;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

import java.util.Arrays;
import java.util.List;

public class FacebookDialog {
    static private final String LOG_TAG = "FacebookDialog_java";

    /**
     * Pre-incremented by each show call, so the first dialog gets id 2 and the next gets 3.
     */
    static private int dialogId = 1;

    /**
     * Error codes passed to onDialogCompletes: 0 for success, 1 for a user cancel, -1 for any
     * Facebook error.
     */
    private static final int Error_None = 0;
    private static final int Error_UserCancel = 1;
    private static final int Error_Generic = -1;


    /**
     * Implemented natively. args is null except after a successful game request that returned
     * recipients.
     */
    static public native void onDialogCompletes(int dialogId, int error, String[] args);

    static public int showShare(final String contentTitle, final String contentDescription,
                                final String contentUrl, final String imageUrl,
                                final String actionType, final String objectType)  {
        // The id is taken on the calling thread before posting, so it can be returned before the
        // dialog exists.
        final int id = ++dialogId;
        ThreadHelper.callOnUIThread(new Runnable() {
            public void run() {
                // The Open Graph object carries the title, description, URL and image under the
                // og: keys.
                ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                        .putString("og:title", contentTitle)
                        .putString("og:description", contentDescription)
                        .putString("og:url", contentUrl)
                        .putString("og:image", imageUrl)
                        .build();

                // objectType names both the action property that holds the object and, below, the
                // preview property, so the preview refers to this object.
                ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                        .setActionType(actionType)
                        .putObject(objectType, object)
                        .build();

                ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                        .setAction(action)
                        .setPreviewPropertyName(objectType)
                        .build();

                ShareDialog shareDialog = new ShareDialog(ActivityLocator.getActivity());
                shareDialog.registerCallback(
                        FacebookService.callbackManager,
                        new ShareResultHandler(id));
                // Always shown in web mode. Results arrive through the callback manager, not as a
                // return value of show.
                shareDialog.show(content, ShareDialog.Mode.WEB);
            }
        });
        return id;
    }

    /**
     * Puts the separator only between elements. For example, {"a","b","c"} joined with "," gives
     * "a,b,c". An empty array gives an empty string, and a null element is appended as "null".
     */
    public static String join(String[] strings, String join) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String s : strings) {
            if (first) {
                first = false;
            } else {
                result.append(join);
            }
            result.append(s);
        }
        return result.toString();
    }

    /**
     * filters and actionType are native codes. 0 keeps the builder default, 1 and 2 pick the
     * listed value, and any other value is treated like 0. Like showShare, it returns the id at
     * once and shows the dialog later on the UI thread.
     */
    static public int showGameRequest(final String title, final String message,
                                          final String data, final String[] selectedUsers,
                                          final int filters, final int actionType) {
        final int id = ++dialogId;
        ThreadHelper.callOnUIThread(new Runnable() {
            public void run() {
                GameRequestContent.Builder builder = new GameRequestContent.Builder();
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setData(data);
                switch (filters) {
                    case 0:
                        break;
                    case 1:
                        builder.setFilters(GameRequestContent.Filters.APP_USERS);
                        break;
                    case 2:
                        builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
                        break;
                }
                GameRequestContent.ActionType type = null;
                switch (actionType) {
                    case 0:
                        break;
                    case 1:
                        type = GameRequestContent.ActionType.SEND;
                        break;
                    case 2:
                        type = GameRequestContent.ActionType.ASKFOR;
                        break;
                }
                if (type != null) {
                    builder.setActionType(type);
                }
                // A null selectedUsers leaves the recipient list unset.
                if (selectedUsers != null) {
                    builder.setRecipients(Arrays.asList(selectedUsers));
                }
                GameRequestContent content = builder.build();
                // Uses the same shared callback manager as share dialogs. Each handler carries its
                // own id so that native code can tell results apart.
                GameRequestDialog requestDialog = new GameRequestDialog(ActivityLocator.getActivity());
                requestDialog.registerCallback(FacebookService.callbackManager,
                        new GameRequestResultHandler(id));
                requestDialog.show(content);
            }
        });
        return id;
    }

    /**
     * Reports the share outcome for one dialog id. No result data is passed back, so args is
     * always null.
     */
    static class ShareResultHandler implements FacebookCallback<Sharer.Result> {

        public int id;

        ShareResultHandler(int i_id) {
            this.id = i_id;
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            onDialogCompletes(id, Error_None, null);
        }

        @Override
        public void onCancel() {
            onDialogCompletes(id, Error_UserCancel, null);
        }

        @Override
        public void onError(FacebookException error) {
            onDialogCompletes(id, Error_Generic, null);
        }
    }

    /**
     * Works like ShareResultHandler, except that a success passes the request's recipient list
     * back to native code.
     */
    static class GameRequestResultHandler implements FacebookCallback<GameRequestDialog.Result> {

        public int id;

        GameRequestResultHandler(int i_id) {
            this.id = i_id;
        }

        /**
         * Returns null rather than an empty array when the result is null, its list is null, or
         * the list is empty.
         */
        private String[] getResultRecipients(GameRequestDialog.Result i_result) {
            String[] recipients = null;
            if (i_result != null) {
                List<String> resultRecipients = i_result.getRequestRecipients();
                if (resultRecipients != null && resultRecipients.size() != 0) {
                    recipients = new String[resultRecipients.size()];
                    // toArray fills the pre-sized array and returns it.
                    recipients = resultRecipients.toArray(recipients);
                }
            }
            return recipients;
        }

        @Override
        public void onSuccess(GameRequestDialog.Result result) {

            String[] recipients = getResultRecipients(result);
            onDialogCompletes(id, Error_None, recipients);
        }

        @Override
        public void onCancel() {
            onDialogCompletes(id, Error_UserCancel, null);
        }

        @Override
        public void onError(FacebookException error) {
            onDialogCompletes(id, Error_Generic, null);
        }
    }
}

/*
 * Shows a full-screen dialog that lists icons of one type from an online library, sorted by
 * popularity or by date, and lets the user upload their own icons, like, download, preview and
 * delete icons they own. Every network call goes through OnlineIconLibraryClient on a background
 * thread, and its result is posted back with host.runOnUiThread. show builds the views and wires
 * the listeners, then runs a shared reload runnable that fetches the list and passes it to render,
 * which builds one card per icon. Upload and delete run reload again when they succeed. Lambdas
 * share their mutable state through one-element arrays.
 */
package com.example.flymestatusbarsizer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.feature.battery.BatteryIconPack;
import com.example.flymestatusbarsizer.feature.statusbar.BluetoothIconLibrary;
import com.example.flymestatusbarsizer.feature.statusbar.BluetoothIconState;
import com.example.flymestatusbarsizer.feature.statusbar.RingerVectorXml;
import com.example.flymestatusbarsizer.util.OnlineIconLibraryClient;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class OnlineIconLibraryDialog {
    private OnlineIconLibraryDialog() {
    }

    /**
     * Appends a right-aligned row holding one outlined button that runs action when tapped. The
     * button is 44dp tall and wraps its text width, with 16dp of padding on each side.
     */
    public static void addEntry(MainActivity host, LinearLayout parent, Runnable action) {
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.END);
        row.setPadding(host.dp(16), host.dp(4), host.dp(16), host.dp(8));
        TextView button = button(host, "在线图标库", action);
        button.setPadding(host.dp(16), 0, host.dp(16), 0);
        row.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, host.dp(44)));
        parent.addView(row);
    }

    /**
     * type is sent with both the list and the upload requests, so the list and any uploads belong
     * to the same category. uploads is asked for its choices only when the upload button is
     * tapped. downloader is handed each icon the user downloads.
     */
    public static void show(
            MainActivity host,
            String type,
            String title,
            UploadProvider uploads,
            DownloadHandler downloader
    ) {
        // The title bar is dropped because the layout below draws its own header with a back
        // button; the content view is set once the whole tree is built.
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(host.surfaceColor());

        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(iconButton(host, R.drawable.ic_settings_back, "返回", dialog::dismiss),
                new LinearLayout.LayoutParams(host.dp(48), host.dp(56)));
        TextView titleView = text(host, title, 20);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(titleView, new LinearLayout.LayoutParams(0, host.dp(56), 1));
        // The handler that opens the upload chooser is attached further down with
        // setTapClickListener, after the reload runnable it calls back into exists.
        TextView upload = button(host, "上传", () -> {
        });
        header.addView(upload, new LinearLayout.LayoutParams(host.dp(64), host.dp(44)));
        ImageView refresh = iconButton(host, R.drawable.ic_refresh_24px, "刷新", () -> {
        });
        header.addView(refresh, new LinearLayout.LayoutParams(host.dp(48), host.dp(48)));
        root.addView(header);

        LinearLayout filters = new LinearLayout(host);
        filters.setGravity(Gravity.CENTER_VERTICAL);
        filters.setPadding(host.dp(16), host.dp(8), host.dp(16), host.dp(12));
        LinearLayout tabs = new LinearLayout(host);
        tabs.setPadding(host.dp(4), host.dp(4), host.dp(4), host.dp(4));
        tabs.setBackground(host.roundRect(host.surfaceSoftColor(), 12));
        TextView popularTab = text(host, "热门", 14);
        TextView latestTab = text(host, "最新", 14);
        for (TextView tab : new TextView[]{popularTab, latestTab}) {
            tab.setGravity(Gravity.CENTER);
            tabs.addView(tab, new LinearLayout.LayoutParams(host.dp(64), host.dp(36)));
        }
        filters.addView(tabs);
        // Starts empty, is cleared at the start of every request, and is filled only after a
        // successful load.
        TextView count = text(host, "", 12);
        count.setTextColor(host.subtextColor());
        count.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        filters.addView(count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(filters);

        // Stacks the icon list and the loading panel in one area; reload shows exactly one of them
        // at a time by toggling their visibility.
        FrameLayout content = new FrameLayout(host);
        ScrollView scroll = new ScrollView(host);
        scroll.setClipToPadding(false);
        scroll.setPadding(host.dp(16), 0, host.dp(16), host.dp(16));
        LinearLayout list = new LinearLayout(host);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        content.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout loadingPanel = new LinearLayout(host);
        loadingPanel.setOrientation(LinearLayout.VERTICAL);
        loadingPanel.setGravity(Gravity.CENTER);
        loadingPanel.setPadding(host.dp(32), host.dp(24), host.dp(32), host.dp(24));
        ProgressBar loadingProgress = new ProgressBar(host);
        loadingProgress.setIndeterminateTintList(ColorStateList.valueOf(host.primaryColor()));
        loadingPanel.addView(loadingProgress,
                new LinearLayout.LayoutParams(host.dp(32), host.dp(32)));
        // One text view serves as the loading message, the empty-list message and the error
        // message, depending on which branch of reload last ran.
        TextView loadingError = text(host, "正在加载…", 15);
        loadingError.setGravity(Gravity.CENTER);
        loadingError.setTextColor(host.subtextColor());
        loadingError.setMaxLines(4);
        loadingError.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        errorParams.setMargins(0, host.dp(16), 0, host.dp(16));
        loadingPanel.addView(loadingError, errorParams);
        TextView retry = button(host, "重试", () -> {
        });
        loadingPanel.addView(retry, new LinearLayout.LayoutParams(host.dp(96), host.dp(44)));
        content.addView(loadingPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 makes the content area take all the vertical space left under the
        // header and the filter row.
        root.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Held in an array so the tab listeners can change it from inside lambdas; true selects
        // the popular sort and false the latest sort.
        final boolean[] popular = {true};
        // Gives the selected tab the primary text color and a container-colored background, and
        // the other tab subtext color on a transparent background.
        Runnable updateTabs = () -> {
            popularTab.setSelected(popular[0]);
            latestTab.setSelected(!popular[0]);
            popularTab.setTextColor(popular[0] ? host.primaryColor() : host.subtextColor());
            latestTab.setTextColor(popular[0] ? host.subtextColor() : host.primaryColor());
            popularTab.setBackground(host.roundRect(
                    popular[0] ? host.primaryContainerColor() : Color.TRANSPARENT, 8));
            latestTab.setBackground(host.roundRect(
                    !popular[0] ? host.primaryContainerColor() : Color.TRANSPARENT, 8));
        };
        updateTabs.run();

        // Held in an array so the runnable can pass itself to render, which a lambda cannot do
        // through its own local variable while it is being initialized.
        final Runnable[] reload = new Runnable[1];
        // Counts list requests. Only the result of the newest one is applied.
        final int[] generation = {0};
        reload[0] = () -> {
            // A request is skipped once the dialog is closed, which is also why show displays the
            // dialog before it runs the first reload.
            if (!dialog.isShowing()) {
                return;
            }
            // Refresh and both tabs stay disabled until this request ends. An upload result can
            // still start a second request, so only the newest request's result is applied.
            refresh.setEnabled(false);
            popularTab.setEnabled(false);
            latestTab.setEnabled(false);
            count.setText("");
            scroll.setVisibility(View.GONE);
            loadingPanel.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            loadingError.setText("正在加载…");
            // The sort is read when the request starts, so switching tabs afterwards only changes
            // a later request.
            String sort = popular[0] ? "popular" : "latest";
            // Pre-increment gives each request its own number. For example, the first request gets
            // 1; if an upload starts a second before the first returns, generation becomes 2 and
            // the first result, still tagged 1, is ignored.
            int current = ++generation[0];
            // Network access is not allowed on the Android main thread, so the list is fetched on
            // a named worker thread and only the view updates are posted back.
            new Thread(() -> {
                try {
                    List<OnlineIconLibraryClient.RemoteIcon> icons =
                            OnlineIconLibraryClient.list(host, type, sort);
                    host.runOnUiThread(() -> {
                        // The request can outlive the dialog, so the result is dropped if it was
                        // closed in the meantime or a newer request has started.
                        if (!dialog.isShowing() || current != generation[0]) {
                            return;
                        }
                        refresh.setEnabled(true);
                        popularTab.setEnabled(true);
                        latestTab.setEnabled(true);
                        loadingProgress.setVisibility(View.GONE);
                        // For an empty result this reads "已加载 0 个"; the loading panel then stays
                        // visible with the empty-state text, the spinner hidden and the retry
                        // button still hidden from the start of the request.
                        count.setText("已加载 " + icons.size() + " 个");
                        loadingError.setText("暂无图标");
                        loadingPanel.setVisibility(icons.isEmpty() ? View.VISIBLE : View.GONE);
                        scroll.setVisibility(icons.isEmpty() ? View.GONE : View.VISIBLE);
                        render(host, list, icons, downloader, reload[0]);
                    });
                } catch (Exception error) {
                    host.runOnUiThread(() -> {
                        if (!dialog.isShowing() || current != generation[0]) {
                            return;
                        }
                        // On failure the list stays hidden and the count stays empty. The panel
                        // shows the exception message below the failure text, together with the
                        // retry button, which runs the same reload.
                        refresh.setEnabled(true);
                        popularTab.setEnabled(true);
                        latestTab.setEnabled(true);
                        loadingProgress.setVisibility(View.GONE);
                        loadingError.setText("加载失败\n" + error.getMessage());
                        retry.setVisibility(View.VISIBLE);
                    });
                }
            }, "online-icon-library").start();
        };

        // Tapping a tab reloads even if it was already selected. Both tabs are disabled while a
        // request runs, so taps cannot queue up behind a pending load.
        host.setTapClickListener(popularTab, ignored -> {
            popular[0] = true;
            updateTabs.run();
            reload[0].run();
        });
        host.setTapClickListener(latestTab, ignored -> {
            popular[0] = false;
            updateTabs.run();
            reload[0].run();
        });
        host.setTapClickListener(refresh, ignored -> reload[0].run());
        host.setTapClickListener(retry, ignored -> reload[0].run());
        // choices() runs on the UI thread at tap time. If it throws, its message is shown as a
        // toast and no chooser opens.
        host.setTapClickListener(upload, ignored -> {
            List<UploadData> choices;
            try {
                choices = uploads.choices();
            } catch (Exception error) {
                host.showToast(error.getMessage());
                return;
            }
            if (choices.isEmpty()) {
                host.showToast("没有可上传的自定义图标");
                return;
            }
            // The chooser lists names in the same order as choices, so the checked index maps
            // straight back to the matching UploadData.
            String[] names = choices.stream().map(UploadData::name).toArray(String[]::new);
            final int[] selected = {-1};
            AlertDialog choice = new AlertDialog.Builder(host)
                    .setTitle("选择要上传的图标")
                    .setSingleChoiceItems(names, -1, (dialogInterface, which) -> {
                        selected[0] = which;
                        ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE)
                                .setEnabled(true);
                    })
                    .setNegativeButton("取消", null)
                    .setPositiveButton("上传", null)
                    .create();
            // Dialog buttons exist only after the dialog is shown, so the positive button is
            // disabled and given its handler here. Setting its own click listener replaces
            // AlertDialog's automatic dismiss, which is why dismiss is called explicitly below.
            choice.setOnShowListener(ignoredDialog -> {
                host.styleDialog(choice);
                host.attachDialogButtonHaptics(choice);
                choice.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                choice.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored2 -> {
                    // selected[0] is at least 0 here, because the positive button is enabled only
                    // after an item has been checked.
                    UploadData payload = choices.get(selected[0]);
                    choice.dismiss();
                    // The upload button is disabled and dimmed while the upload thread runs. Both
                    // the success path and the failure path restore it.
                    upload.setEnabled(false);
                    upload.setAlpha(0.5f);
                    upload.setText("上传中…");
                    new Thread(() -> {
                        try {
                            OnlineIconLibraryClient.upload(
                                    host, type, payload.name(), payload.payload());
                            host.runOnUiThread(() -> {
                                upload.setEnabled(true);
                                upload.setAlpha(1f);
                                upload.setText("上传");
                                host.showToast("已上传到在线图标库");
                                // After a successful upload the list is fetched again. If a list
                                // request is still in flight, the generation check keeps only this
                                // newer request's result.
                                reload[0].run();
                            });
                        } catch (Exception error) {
                            host.runOnUiThread(() -> {
                                upload.setEnabled(true);
                                upload.setAlpha(1f);
                                upload.setText("上传");
                                host.showToast(error.getMessage());
                            });
                        }
                    }, "online-icon-upload").start();
                });
            });
            choice.show();
        });

        dialog.setContentView(root);
        dialog.show();
        // The window background and full-screen size are set after show, on the window show has
        // just displayed. The first reload comes last because reload does nothing until the dialog
        // is showing.
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(host.surfaceColor()));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        reload[0].run();
    }

    /**
     * Called on the UI thread with each successful list result. It clears earlier cards first, so
     * a reload replaces the list instead of appending to it. reload is passed on so that a delete
     * can refresh the list.
     */
    private static void render(
            MainActivity host,
            LinearLayout list,
            List<OnlineIconLibraryClient.RemoteIcon> icons,
            DownloadHandler downloader,
            Runnable reload
    ) {
        list.removeAllViews();
        for (OnlineIconLibraryClient.RemoteIcon icon : icons) {
            LinearLayout card = new LinearLayout(host);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(host.dp(12), host.dp(12), host.dp(8), host.dp(8));
            card.setBackground(host.roundRect(host.surfaceSoftColor(), 12));
            LinearLayout top = new LinearLayout(host);
            top.setGravity(Gravity.CENTER_VERTICAL);
            // Groups the thumbnail, the name and the chevron into one tap target that opens the
            // preview dialog.
            LinearLayout previewTarget = new LinearLayout(host);
            previewTarget.setGravity(Gravity.CENTER_VERTICAL);
            previewTarget.addView(thumbnail(host, icon),
                    new LinearLayout.LayoutParams(host.dp(48), host.dp(48)));
            TextView name = text(host, icon.name(), 15);
            name.setTypeface(null, Typeface.BOLD);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(host.dp(12), 0, host.dp(8), 0);
            previewTarget.addView(name, new LinearLayout.LayoutParams(
                    0, host.dp(48), 1));
            ImageView preview = new ImageView(host);
            preview.setImageResource(R.drawable.ic_settings_chevron);
            preview.setImageTintList(ColorStateList.valueOf(host.subtextColor()));
            preview.setScaleType(ImageView.ScaleType.CENTER);
            previewTarget.addView(preview,
                    new LinearLayout.LayoutParams(host.dp(28), host.dp(48)));
            previewTarget.setContentDescription(icon.name() + "，预览");
            top.addView(previewTarget, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            ImageView more = iconButton(host, R.drawable.ic_settings_more, "管理上传的图标", () -> {
            });
            // The manage button shows only on icons the server marks as owned by the current user.
            more.setVisibility(icon.owned() ? View.VISIBLE : View.GONE);
            top.addView(more, new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
            host.setTapClickListener(more, ignored -> {
                // The popup has a single item, so any item click opens the delete confirmation.
                PopupMenu menu = new PopupMenu(host, more);
                menu.getMenu().add("删除上传图标");
                menu.setOnMenuItemClickListener(item -> {
                    AlertDialog confirm = new AlertDialog.Builder(host)
                            .setTitle("删除在线图标？")
                            .setMessage("删除后其他用户将无法下载。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除", (ignored2, ignored3) -> {
                                // Disabled while the delete runs. It is re-enabled only on
                                // failure, because on success reload rebuilds every card anyway.
                                more.setEnabled(false);
                                new Thread(() -> {
                                    try {
                                        OnlineIconLibraryClient.delete(host, icon.id());
                                        host.runOnUiThread(() -> {
                                            host.showToast("已删除");
                                            reload.run();
                                        });
                                    } catch (Exception error) {
                                        host.runOnUiThread(() -> {
                                            more.setEnabled(true);
                                            host.showToast(error.getMessage());
                                        });
                                    }
                                }, "online-icon-delete").start();
                            })
                            .create();
                    // Styling and haptics are applied after show, once the dialog's buttons have
                    // been created.
                    confirm.show();
                    host.styleDialog(confirm);
                    host.attachDialogButtonHaptics(confirm);
                    return true;
                });
                menu.show();
            });
            card.addView(top);

            LinearLayout footer = new LinearLayout(host);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            // Per-card counters kept in arrays so the like and download callbacks can update them
            // and rebuild the stats text from both. For example, 3 likes and 10 downloads render
            // as "♥ 3  ·  ↓ 10".
            final int[] likes = {icon.likes()};
            final int[] downloads = {icon.downloadCount()};
            final boolean[] liked = {icon.liked()};
            TextView stats = text(host, "♥ " + likes[0] + "  ·  ↓ " + downloads[0], 12);
            stats.setTextColor(host.subtextColor());
            stats.setSingleLine(true);
            stats.setEllipsize(TextUtils.TruncateAt.END);
            footer.addView(stats, new LinearLayout.LayoutParams(
                    0, host.dp(44), 1));
            ImageView like = iconButton(host,
                    icon.liked() ? R.drawable.ic_favorite_24px
                            : R.drawable.ic_favorite_border_24px,
                    icon.liked() ? "取消点赞" : "点赞", () -> {
                    });
            like.setImageTintList(ColorStateList.valueOf(
                    icon.liked() ? host.primaryColor() : host.subtextColor()));
            footer.addView(like, new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
            TextView download = button(host, "下载", () -> {
            });
            download.setBackground(host.roundRect(host.primaryContainerColor(), 8));
            LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(
                    host.dp(64), host.dp(40));
            downloadParams.setMargins(host.dp(4), 0, 0, 0);
            footer.addView(download, downloadParams);
            // Sends the opposite of the current liked state and then takes the liked flag and like
            // count from the server's reply rather than counting locally. The button stays
            // disabled until the reply or error arrives, so two toggles cannot overlap.
            host.setTapClickListener(like, ignored -> {
                like.setEnabled(false);
                like.setAlpha(0.5f);
                new Thread(() -> {
                    try {
                        OnlineIconLibraryClient.RemoteIcon updated =
                                OnlineIconLibraryClient.like(host, icon.id(), !liked[0]);
                        host.runOnUiThread(() -> {
                            like.setEnabled(true);
                            like.setAlpha(1f);
                            liked[0] = updated.liked();
                            likes[0] = updated.likes();
                            like.setImageResource(updated.liked()
                                    ? R.drawable.ic_favorite_24px
                                    : R.drawable.ic_favorite_border_24px);
                            like.setImageTintList(ColorStateList.valueOf(
                                    updated.liked() ? host.primaryColor() : host.subtextColor()));
                            like.setContentDescription(updated.liked() ? "取消点赞" : "点赞");
                            like.setTooltipText(updated.liked() ? "取消点赞" : "点赞");
                            stats.setText("♥ " + likes[0] + "  ·  ↓ " + downloads[0]);
                        });
                    } catch (Exception error) {
                        host.runOnUiThread(() -> {
                            like.setEnabled(true);
                            like.setAlpha(1f);
                            host.showToast(error.getMessage());
                        });
                    }
                }, "online-icon-like").start();
            });
            // Shared by the card's download button and the preview dialog's positive button.
            // downloader.download runs on the UI thread and its returned text is shown as a toast;
            // if it throws, the download is not counted. The count is then recorded in the
            // background.
            Runnable doDownload = () -> {
                String description;
                try {
                    description = downloader.download(icon);
                    host.showToast(description);
                } catch (Exception error) {
                    host.showToast(error.getMessage());
                    return;
                }
                // Disabled only while the count is being recorded; both outcomes re-enable it.
                download.setEnabled(false);
                new Thread(() -> {
                    try {
                        int updatedDownloads =
                                OnlineIconLibraryClient.recordDownload(host, icon.id());
                        host.runOnUiThread(() -> {
                            download.setEnabled(true);
                            downloads[0] = updatedDownloads;
                            stats.setText("♥ " + likes[0] + "  ·  ↓ " + downloads[0]);
                        });
                    } catch (Exception ignored) {
                        host.runOnUiThread(() -> {
                            download.setEnabled(true);
                            host.showToast("已下载，下载量暂未同步");
                        });
                    }
                }, "online-icon-download-count").start();
            };
            host.setTapClickListener(download, ignored -> doDownload.run());
            host.setTapClickListener(previewTarget, ignored ->
                    showPreview(host, icon, doDownload));
            card.addView(footer);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.bottomMargin = host.dp(8);
            list.addView(card, cardParams);
        }
    }

    /**
     * Builds a preview whose layout depends on the icon type. A parse error that surfaces as
     * IllegalArgumentException shows a toast and opens no dialog; other exception types are not
     * caught here.
     */
    private static void showPreview(
            MainActivity host,
            OnlineIconLibraryClient.RemoteIcon icon,
            Runnable download
    ) {
        ScrollView scroll = new ScrollView(host);
        LinearLayout content = new LinearLayout(host);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(host.dp(24), host.dp(8), host.dp(24), host.dp(8));
        scroll.addView(content);
        try {
            switch (icon.type()) {
                // Battery packs get one row per charging state, with a light and a dark preview
                // splitting the row's width.
                case "battery" -> {
                    BatteryIconPack pack = BatteryIconPack.parse(icon.payload());
                    String[] titles = {"未充电", "已插电", "普通充电", "快充"};
                    // Each of the four rows passes its index 0–3 to PreviewView, first light
                    // and then dark, giving two previews side by side per row.
                    for (int row = 0; row < titles.length; row++) {
                        LinearLayout line = addPreviewRow(host, content, titles[row]);
                        for (boolean dark : new boolean[]{false, true}) {
                            line.addView(new BatteryIconLibraryEditor.PreviewView(
                                    host, pack, dark, row),
                                    new LinearLayout.LayoutParams(
                                            0, host.dp(52), 1));
                        }
                    }
                }
                // Bluetooth packs get one row per BluetoothIconState value, each showing that
                // state's drawable at 40dp.
                case "bluetooth" -> {
                    BluetoothIconLibrary.Pack pack = BluetoothIconLibrary.parseOnlinePack(
                            host, icon.id(), icon.name(), icon.payload());
                    for (BluetoothIconState state : BluetoothIconState.values()) {
                        LinearLayout line = addPreviewRow(host, content, state.title);
                        line.addView(BluetoothIconLibraryEditor.previewImage(
                                host, pack.newDrawable(host, state)),
                                new LinearLayout.LayoutParams(host.dp(40), host.dp(40)));
                    }
                }
                // Every other type is parsed as a single vector XML payload and shown as one large
                // image.
                default -> {
                    ImageView imageView = BluetoothIconLibraryEditor.previewImage(
                            host, RingerVectorXml.parse(icon.payload()).newDrawable(host));
                    imageView.setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(16));
                    content.addView(imageView, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, host.dp(128)));
                }
            }
        } catch (IllegalArgumentException error) {
            host.showToast("无法预览：" + error.getMessage());
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle(icon.name())
                .setView(scroll)
                .setNegativeButton("关闭", null)
                .setPositiveButton("下载", (ignored, ignored2) -> download.run())
                .create();
        dialog.show();
        host.styleDialog(dialog);
        host.attachDialogButtonHaptics(dialog);
    }

    /**
     * The label takes the row's remaining width through weight 1, and callers append their
     * previews after it. The row is returned so those previews can be added.
     */
    private static LinearLayout addPreviewRow(
            MainActivity host,
            LinearLayout parent,
            String title
    ) {
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, host.dp(4), 0, host.dp(4));
        TextView label = text(host, title, 14);
        label.setPadding(0, 0, host.dp(8), 0);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Builds the 48dp card thumbnail. Battery payloads become a pack preview, or the text "无效" if
     * they fail to parse. Bluetooth payloads are JSON whose "icons" object is keyed by state id,
     * and only the connected state's XML is drawn. Any other payload is drawn directly, tinted
     * with the text color. A parse failure falls back to a generic settings icon.
     */
    private static View thumbnail(
            MainActivity host,
            OnlineIconLibraryClient.RemoteIcon icon
    ) {
        if ("battery".equals(icon.type())) {
            try {
                BatteryIconLibraryEditor.PreviewView preview =
                        new BatteryIconLibraryEditor.PreviewView(host, false, false);
                preview.pack = BatteryIconPack.parse(icon.payload());
                return preview;
            } catch (IllegalArgumentException ignored) {
                // Fall through to a compact text marker for malformed remote rows.
            }
            return text(host, "无效", 12);
        }
        ImageView imageView = new ImageView(host);
        try {
            String payload = icon.payload();
            if ("bluetooth".equals(icon.type())) {
                payload = new JSONObject(payload)
                        .getJSONObject("icons")
                        .getString(BluetoothIconState.CONNECTED.id);
            }
            Drawable drawable = RingerVectorXml.parse(payload).newDrawable(host);
            drawable.setTint(host.textColor());
            imageView.setImageDrawable(drawable);
        } catch (JSONException | IllegalArgumentException ignored) {
            imageView.setImageDrawable(host.getDrawable(R.drawable.ic_settings_tune));
        }
        return imageView;
    }

    /**
     * setTextSize with a plain number uses scaled pixels, so textSizeSp follows the user's font
     * scale.
     */
    private static TextView text(MainActivity host, String value, int textSizeSp) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(textSizeSp);
        view.setTextColor(host.textColor());
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * The description serves as both the accessibility label and the long-press tooltip; the image
     * is tinted with the text color and centered without scaling.
     */
    private static ImageView iconButton(
            MainActivity host,
            int drawableRes,
            String description,
            Runnable action
    ) {
        ImageView view = new ImageView(host);
        view.setImageResource(drawableRes);
        view.setImageTintList(ColorStateList.valueOf(host.textColor()));
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setContentDescription(description);
        view.setTooltipText(description);
        host.setTapClickListener(view, ignored -> action.run());
        return view;
    }

    /**
     * Builds a 13sp text button with primary-colored text and a 1-wide primary outline on a
     * transparent background, with corner radius 8.
     */
    private static TextView button(MainActivity host, String value, Runnable action) {
        TextView view = text(host, value, 13);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(host.primaryColor());
        view.setBackground(host.outlinedRect(Color.TRANSPARENT, host.primaryColor(), 1, 8));
        host.setTapClickListener(view, ignored -> action.run());
        return view;
    }

    /**
     * Supplies the local icons that can be uploaded. A thrown exception's message is shown as a
     * toast, and an empty list shows a no-icons toast instead of the chooser.
     */
    public interface UploadProvider {
        List<UploadData> choices() throws Exception;
    }

    /**
     * name is shown in the chooser and sent as the uploaded icon's name; payload is sent as its
     * content.
     */
    public record UploadData(String name, String payload) {
    }

    /**
     * Applies a downloaded icon and returns the text to show as a toast. Throwing cancels the
     * download-count request.
     */
    public interface DownloadHandler {
        String download(OnlineIconLibraryClient.RemoteIcon icon) throws Exception;
    }
}

/*
 * Opens the editor for resolver targets by building a TargetsEditorDialog from the activity, a
 * scanning executor, a DataSource and a fixed text CONFIG. The DataSource is an adapter: each of
 * its methods forwards to the same call on ResolverTargetsUiApi.Provider, and only the state
 * methods change names, to loadRules and saveRules. The provider is chosen once, in the
 * constructor, and is shared by every dialog this instance opens.
 */
package com.example.flymestatusbarsizer.ui;

import com.example.flymestatusbarsizer.MainActivity;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class ResolverTargetsEditor {
    /**
     * A single static set of strings shared by all instances. The dialog reads them by position in
     * the Config constructor, so adding or reordering entries must follow that constructor's
     * parameter order.
     */
    private static final TargetsEditorDialog.Config CONFIG = new TargetsEditorDialog.Config(
            "打开方式管理",
            "打开类型：",
            "搜索应用或打开入口",
            "搜索打开方式入口",
            "正在扫描打开方式…",
            "正在加载打开方式…",
            "暂时无法加载打开方式\n已保存的设置仍保留",
            "没有可用的打开方式\n可在更多中重新扫描",
            "已保存，建议重启以生效",
            "保存打开方式修改？",
            "打开方式选项",
            "保存后，将按当前顺序排列“打开方式”弹窗",
            "打开方式使用说明",
            "长按图标拖动，或点击入口调整位置、隐藏入口。已隐藏的入口可在“已隐藏”中恢复。\n\n"
                    + "默认跟随系统排序，仅隐藏入口不会固定顺序。实际调整顺序会自动启用自定义排序。\n\n"
                    + "未单独设置的类型沿用默认配置；仅作用于普通“打开方式”弹窗，不影响“分享面板”。\n\n"
                    + "点击保存会立即写入所有类型的规则，实际过滤与排序在打开“打开方式”弹窗时执行。\n\n"
                    + "若刚在 LSPosed 中启用本模块或“系统框架（android）”作用域，运行中的系统框架不会加载新 Hook，需重启手机后生效；Hook 已激活时，保存后重新打开“打开方式”弹窗即可生效。",
            "打开入口",
            "resolver-target",
            "搜索应用或打开入口",
            "打开方式开关"
    );

    private final MainActivity activity;
    private final ResolverTargetsUiApi.Provider provider;
    private final Executor scanner;

    public ResolverTargetsEditor(MainActivity activity) {
        // Delegates to the two-argument constructor with the default provider.
        this(activity, ResolverTargetsUiApi.getProvider());
    }

    public ResolverTargetsEditor(MainActivity activity, ResolverTargetsUiApi.Provider provider) {
        this.activity = activity;
        // A null provider argument falls back to ResolverTargetsUiApi.getProvider(), the same
        // source the one-argument constructor uses.
        this.provider = provider == null ? ResolverTargetsUiApi.getProvider() : provider;
        // Each execute call starts a new thread named "resolver-target-scan". Nothing is pooled or
        // queued, so two scans submitted together run at the same time.
        this.scanner = command -> new Thread(command, "resolver-target-scan").start();
    }

    public void show() {
        // Each call builds and shows a new dialog; the editor keeps no reference to it, so
        // repeated calls open separate dialogs.
        new TargetsEditorDialog(
                activity,
                scanner,
                new TargetsEditorDialog.DataSource() {
                    @Override
                    public List<ResolverTargetsUiApi.ContentType> getContentTypes(android.content.Context context) {
                        return provider.getContentTypes(context);
                    }

                    // Passes the dialog's cancellation check to the provider unchanged, so the
                    // provider decides when to test it and stop.
                    @Override
                    public ResolverTargetsUiApi.CatalogSnapshot loadTargets(
                            android.content.Context context,
                            ResolverTargetsUiApi.ContentType type,
                            BooleanSupplier cancelled
                    ) {
                        return provider.loadTargets(context, type, cancelled);
                    }

                    // Same as the overload above, but also forwards the progress consumer, which
                    // lets the provider report ScanProgress while it scans.
                    @Override
                    public ResolverTargetsUiApi.CatalogSnapshot loadTargets(
                            android.content.Context context,
                            ResolverTargetsUiApi.ContentType type,
                            BooleanSupplier cancelled,
                            Consumer<ResolverTargetsUiApi.ScanProgress> progress
                    ) {
                        return provider.loadTargets(context, type, cancelled, progress);
                    }

                    // The dialog's saved state is the provider's rule set: loadState maps to
                    // loadRules and saveState maps to saveRules.
                    @Override
                    public ResolverTargetsUiApi.SavedState loadState(android.content.Context context) {
                        return provider.loadRules(context);
                    }

                    @Override
                    public void saveState(android.content.Context context, ResolverTargetsUiApi.SavedState state) {
                        provider.saveRules(context, state);
                    }

                    // The setting for reading manifest entries lives in the provider; the dialog
                    // only reads it and toggles it through these two methods.
                    @Override
                    public boolean isReadManifestEntriesEnabled(android.content.Context context) {
                        return provider.isReadManifestEntriesEnabled(context);
                    }

                    @Override
                    public void setReadManifestEntriesEnabled(android.content.Context context, boolean enabled) {
                        provider.setReadManifestEntriesEnabled(context, enabled);
                    }
                },
                CONFIG
        ).show();
    }
}

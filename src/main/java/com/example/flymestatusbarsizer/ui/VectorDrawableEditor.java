/*
 * Builds a full-screen dialog for editing an Android vector drawable, either as rows of
 * schema-described attributes per node or as raw XML text, with a live preview. Entry is show,
 * which takes given XML, or showImport, which takes pasted XML prefilled from the clipboard; both
 * parse into a VectorDrawableDocument and then call showEditor to build the header, preview panel
 * and scrolling properties column. Attribute edits change document nodes in place and schedule a
 * debounced refreshPreview. toggleXml swaps in an EditText whose text becomes the source while
 * xmlSource is non-null. Saving reparses that source with RingerVectorXml, inflates it to check
 * it, and then hands it to the SaveHandler.
 */
package com.example.flymestatusbarsizer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.feature.statusbar.RingerVectorXml;
import com.example.flymestatusbarsizer.feature.statusbar.VectorDrawableDocument;

import java.util.ArrayList;
import java.util.List;

/** Schema-driven common-attribute editor with a free-form XML fallback. */
public final class VectorDrawableEditor {
    /**
     * Receives the XML to store, its parsed form and a Runnable that closes the editor; the editor
     * passes editorDialog::dismiss, so the dialog stays open until the handler runs it.
     */
    @FunctionalInterface
    public interface SaveHandler {
        void save(String xml, RingerVectorXml parsed, Runnable onSaved);
    }

    private final MainActivity activity;
    private SaveHandler onSave;
    /**
     * Kept so the XML view can show the original text when it could not be parsed and document is
     * null.
     */
    private String initialXml;
    /**
     * Null when parsing failed; showEditor then opens straight into XML mode.
     */
    private VectorDrawableDocument document;
    private Dialog editorDialog;
    private LinearLayout properties;
    /**
     * Non-null exactly while XML mode is shown; save and refreshPreview read this text instead of
     * serializing document whenever it is set.
     */
    private EditText xmlSource;
    /**
     * Field that should receive the error from the next debounced preview; set by schedulePreview,
     * cleared by toggleXml because that field may be removed.
     */
    private EditText previewSource;
    /**
     * Last drawable shown, kept so a running animation can be stopped before it is replaced or
     * when the dialog closes.
     */
    private Drawable previewDrawable;
    private ImageView preview;
    private TextView previewError;
    private TextView xmlToggle;
    private boolean darkPreview;
    /**
     * Edge length in dp applied to the preview's width and height; the tool buttons switch it
     * between 48 and 96.
     */
    private int previewSize = 96;
    private String editorTitle = "矢量图标编辑器";
    private Runnable onCopyAiPrompt;
    /**
     * One shared instance so removeCallbacks can cancel a pending run; it reads previewSource when
     * it runs, not when it is posted.
     */
    private final Runnable previewRunnable = () -> refreshPreview(previewSource);

    public VectorDrawableEditor(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Parse failure is swallowed on purpose: document stays null and showEditor opens XML mode
     * with initialXml, so unparseable input can still be fixed by hand.
     */
    public void show(String xml, String title, SaveHandler onSave, Runnable copyAiPrompt) {
        initialXml = xml;
        editorTitle = title;
        this.onSave = onSave;
        onCopyAiPrompt = copyAiPrompt;
        try {
            document = VectorDrawableDocument.parse(xml);
        } catch (IllegalArgumentException ignored) {
            document = null;
        }
        showEditor();
    }

    /**
     * Uses a separate paste dialog; on a successful parse it replaces document and opens the
     * editor.
     */
    public void showImport(SaveHandler onSave) {
        this.onSave = onSave;
        EditText editor = input("粘贴 Android Vector XML", true);
        editor.setTypeface(android.graphics.Typeface.MONOSPACE);
        editor.setTextSize(12);
        editor.setMinLines(12);
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        // Prefills only when the clipboard text looks like a vector or animated-vector; only the
        // first clip item is read, and coerceToText turns non-text items into text.
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            CharSequence clip = clipboard.getPrimaryClip().getItemAt(0).coerceToText(activity);
            if (clip != null && (clip.toString().contains("<vector")
                    || clip.toString().contains("<animated-vector"))) {
                editor.setText(clip);
            }
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(editor);
        // The positive button gets a null listener here and a real one after show, because
        // getButton returns a button only once the dialog is shown; the replaced listener does not
        // auto-dismiss, so a failed parse keeps the paste dialog open.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("导入矢量图标")
                .setView(scroll)
                .setNegativeButton("取消", null)
                .setPositiveButton("解析代码", null)
                .create();
        showAlert(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                document = VectorDrawableDocument.parse(editor.getText().toString());
                dialog.dismiss();
                showEditor();
            } catch (IllegalArgumentException e) {
                // The parse error message is shown on the field and focus returns to it, leaving
                // the pasted text in place for correction.
                editor.setError(e.getMessage());
                editor.requestFocus();
            }
        });
    }

    private void showEditor() {
        // Cleared so each new editor dialog starts in structured mode unless document is null.
        xmlSource = null;
        editorDialog = new Dialog(activity);
        editorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column();
        root.setBackgroundColor(activity.surfaceColor());

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = new ImageView(activity);
        back.setImageResource(R.drawable.ic_settings_back);
        back.setImageTintList(ColorStateList.valueOf(activity.textColor()));
        back.setContentDescription("返回");
        // Dismissing triggers the listener set below, which cancels pending previews and stops any
        // animation.
        activity.setTapClickListener(back, v -> editorDialog.dismiss());
        header.addView(back, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(56)));
        TextView title = text(activity, editorTitle, 20);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        xmlToggle = text(activity, "XML", 14);
        xmlToggle.setGravity(Gravity.CENTER);
        xmlToggle.setTextColor(activity.primaryColor());
        activity.setTapClickListener(xmlToggle, v -> toggleXml());
        header.addView(xmlToggle, new LinearLayout.LayoutParams(activity.dp(56), activity.dp(48)));

        TextView save = text(activity, "保存", 14);
        save.setGravity(Gravity.CENTER);
        save.setTextColor(activity.primaryColor());
        activity.setTapClickListener(save, v -> {
            try {
                // Picks the source by mode: the typed XML in XML mode, otherwise the serialized
                // document.
                String xml = xmlSource == null ? document.toXml() : xmlSource.getText().toString();
                // Parsing and then inflating with newDrawable checks the XML before the handler
                // sees it; an IllegalArgumentException from either shows in previewError (and on
                // the XML field) and skips onSave, so nothing is stored.
                RingerVectorXml parsed = RingerVectorXml.parse(xml, activity);
                parsed.newDrawable(activity);
                onSave.save(xml, parsed, editorDialog::dismiss);
            } catch (IllegalArgumentException e) {
                previewError.setText(e.getMessage());
                if (xmlSource != null) xmlSource.setError(e.getMessage());
            }
        });
        header.addView(save, new LinearLayout.LayoutParams(activity.dp(64), activity.dp(48)));
        root.addView(header);

        LinearLayout previewPanel = column();
        previewPanel.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        LinearLayout previewStage = new LinearLayout(activity);
        previewStage.setGravity(Gravity.CENTER);
        preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        previewStage.addView(preview, new LinearLayout.LayoutParams(
                activity.dp(128), activity.dp(128)));
        previewPanel.addView(previewStage);
        LinearLayout tools = new LinearLayout(activity);
        tools.setGravity(Gravity.CENTER);
        // Six equal-width tools: background theme, preview size, and play or replay for animated
        // drawables.
        addTool(tools, "浅色", () -> setPreview(false));
        addTool(tools, "深色", () -> setPreview(true));
        addTool(tools, "正常", () -> setPreviewSize(48));
        addTool(tools, "放大", () -> setPreviewSize(96));
        addTool(tools, "播放", () -> playPreview(false));
        addTool(tools, "重播", () -> playPreview(true));
        previewPanel.addView(tools);
        previewError = text(activity, "", 12);
        previewError.setTextColor(0xFFD32F2F);
        previewPanel.addView(previewError);
        root.addView(previewPanel);

        ScrollView scroll = new ScrollView(activity);
        properties = column();
        properties.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(24));
        scroll.addView(properties);
        // -1 is MATCH_PARENT; height 0 with weight 1 makes the scroll area take all height left
        // below the header and preview.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        editorDialog.setContentView(root);
        editorDialog.setOnDismissListener(d -> {
            properties.removeCallbacks(previewRunnable);
            if (previewDrawable instanceof Animatable) {
                ((Animatable) previewDrawable).stop();
            }
        });
        editorDialog.show();
        // The window is adjusted after show; -1 by -1 fills the screen, the keyboard starts
        // hidden, and ADJUST_RESIZE shrinks the window so the scroll area stays usable while
        // typing.
        Window window = editorDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(activity.surfaceColor()));
        window.setLayout(-1, -1);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Without a document the editor enters XML mode, since toggleXml with xmlSource null
        // switches into it; setPreview then draws the first preview.
        if (document == null) toggleXml(); else rebuildProperties();
        setPreview(false);
    }

    private void toggleXml() {
        // Pending previews are cancelled and their target cleared because the current input rows
        // are about to be replaced.
        properties.removeCallbacks(previewRunnable);
        previewSource = null;
        if (xmlSource == null) {
            // Entering XML mode: shows the original text when nothing parsed, otherwise the
            // document as it stands with all edits so far.
            String xml = document == null ? initialXml : document.toXml();
            properties.removeAllViews();
            // The prompt-copy row appears only when a copy callback was passed to show.
            if (onCopyAiPrompt != null) {
                LinearLayout aiRow = new LinearLayout(activity);
                aiRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView aiTitle = text(activity, "XML 代码", 14);
                aiRow.addView(aiTitle,
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                TextView copyPrompt = text(activity, "AI 提示词", 14);
                copyPrompt.setGravity(Gravity.CENTER);
                copyPrompt.setTextColor(activity.primaryColor());
                copyPrompt.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
                copyPrompt.setBackground(activity.outlinedRect(
                        activity.primaryContainerColor(), activity.primaryColor(), 1, 8));
                Drawable copyIcon = activity.getDrawable(R.drawable.ic_content_copy_24px).mutate();
                copyIcon.setTint(activity.primaryColor());
                copyIcon.setBounds(0, 0, activity.dp(20), activity.dp(20));
                copyPrompt.setCompoundDrawablesRelative(copyIcon, null, null, null);
                copyPrompt.setCompoundDrawablePadding(activity.dp(8));
                copyPrompt.setContentDescription("AI 提示词，点击复制");
                activity.setTapClickListener(copyPrompt, v -> onCopyAiPrompt.run());
                aiRow.addView(copyPrompt, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(48)));
                LinearLayout.LayoutParams rowLp =
                        new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.bottomMargin = activity.dp(8);
                properties.addView(aiRow, rowLp);
            }
            xmlSource = input("粘贴 Android Vector XML", true);
            xmlSource.setTypeface(android.graphics.Typeface.MONOSPACE);
            xmlSource.setTextSize(12);
            xmlSource.setMinLines(12);
            xmlSource.setGravity(Gravity.TOP | Gravity.START);
            xmlSource.setText(xml);
            xmlSource.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                // Every change schedules a debounced preview that reports parse errors on this
                // same field.
                @Override public void afterTextChanged(Editable s) { schedulePreview(xmlSource); }
            });
            properties.addView(xmlSource, new LinearLayout.LayoutParams(-1, -2));
            xmlToggle.setText("图形");
        } else {
            // Leaving XML mode requires the text to parse; on failure the error is shown, the mode
            // stays, and the early return skips the preview refresh.
            try {
                document = VectorDrawableDocument.parse(xmlSource.getText().toString());
            } catch (IllegalArgumentException e) {
                xmlSource.setError(e.getMessage());
                return;
            }
            xmlSource = null;
            xmlToggle.setText("XML");
            rebuildProperties();
        }
        // Refreshes immediately, not debounced, so the preview matches the new mode at once.
        refreshPreview(null);
    }

    /**
     * Rebuilds every card from scratch; called after structural changes so rows and the
     * add-attribute lists match each node's current attributes.
     */
    private void rebuildProperties() {
        properties.removeAllViews();
        renderNode(document.root(), 0);
    }

    /**
     * Walks the tree depth-first, adding one card per node directly to properties, so cards are
     * siblings and nesting shows only as left padding of 12 + 8 × depth dp, e.g. 28 dp at depth 2.
     */
    private void renderNode(VectorDrawableDocument.Node node, int depth) {
        LinearLayout card = column();
        card.setPadding(activity.dp(12 + depth * 8), activity.dp(10), activity.dp(12), activity.dp(8));
        card.setBackground(activity.roundRect(activity.surfaceSoftColor(), 8));
        TextView title = text(activity, nodeTitle(node), 14);
        title.setTextColor(activity.primaryColor());
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(title);
        // Only attributes the node has and that specsFor lists get rows, in the order specsFor
        // returns; attributes outside the schema get no row.
        for (VectorDrawableDocument.AttributeSpec spec :
                VectorDrawableDocument.specsFor(node.tag())) {
            if (node.has(spec.name())) addAttributeRow(card, node, spec);
        }
        // The add option appears only when some schema attribute is absent; this list is a
        // snapshot, refreshed by the rebuild that follows each add.
        List<VectorDrawableDocument.AttributeSpec> missing = missing(node);
        if (!missing.isEmpty()) {
            TextView add = text(activity, "+ 添加属性", 13);
            add.setTextColor(activity.primaryColor());
            add.setGravity(Gravity.CENTER_VERTICAL);
            add.setMinHeight(activity.dp(42));
            activity.setTapClickListener(add, v -> showAddAttribute(node, missing));
            card.addView(add);
        }
        LinearLayout.LayoutParams cardLp =
                new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = activity.dp(8);
        properties.addView(card, cardLp);
        for (VectorDrawableDocument.Node child : node.children()) {
            renderNode(child, depth + 1);
        }
    }

    /**
     * Chooses the editor by kind: a spinner for ENUM and BOOLEAN, a tappable swatch for COLOR, a
     * truncated summary for pathData, and an inline text field for everything else.
     */
    private void addAttributeRow(LinearLayout parent, VectorDrawableDocument.Node node,
                                 VectorDrawableDocument.AttributeSpec spec) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, activity.dp(3), 0, activity.dp(3));
        TextView label = text(activity, spec.label() + "\n" + spec.name(), 12);
        label.setTextColor(activity.subtextColor());
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setMaxLines(2);
        row.addView(label, new LinearLayout.LayoutParams(activity.dp(112), activity.dp(48)));
        String current = node.get(spec.name());
        if (spec.kind() == VectorDrawableDocument.Kind.ENUM
                || spec.kind() == VectorDrawableDocument.Kind.BOOLEAN) {
            // BOOLEAN uses the fixed choices false and true; ENUM uses the schema's own choices.
            String[] choices = spec.kind() == VectorDrawableDocument.Kind.BOOLEAN
                    ? new String[] {"false", "true"} : spec.choices();
            Spinner spinner = spinner(choices);
            // Selects the entry equal to the current value; if none matches, the spinner keeps its
            // default first item.
            for (int i = 0; i < choices.length; i++) {
                if (choices[i].equals(current)) spinner.setSelection(i);
            }
            spinner.setContentDescription(spec.label());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                    // Writes the chosen string straight into the node; a null error target sends
                    // any parse error only to previewError.
                    node.set(spec.name(), choices[pos]);
                    schedulePreview(null);
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            row.addView(spinner, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        } else if (spec.kind() == VectorDrawableDocument.Kind.COLOR) {
            TextView color = text(activity, current, 13);
            color.setGravity(Gravity.CENTER);
            color.setContentDescription(spec.label());
            // The swatch shows the raw value and colors itself only when the value parses as a
            // color.
            updateColorSwatch(color, current);
            activity.setTapClickListener(color, v -> showColorDialog(node, spec, color));
            row.addView(color, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
        } else if ("pathData".equals(spec.name())) {
            // Path data is shown cut to 80 characters; full editing happens in showPathDialog.
            TextView path = text(activity, summarize(current), 12);
            path.setTypeface(android.graphics.Typeface.MONOSPACE);
            path.setGravity(Gravity.CENTER_VERTICAL);
            path.setContentDescription(spec.label());
            path.setMaxLines(2);
            activity.setTapClickListener(path, v -> showPathDialog(node, spec));
            row.addView(path, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        } else {
            EditText input = input(spec.label(), false);
            input.setText(current);
            input.setSelectAllOnFocus(true);
            input.setContentDescription(spec.label());
            if (spec.kind() == VectorDrawableDocument.Kind.NUMBER) {
                input.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // Stores the trimmed text on every keystroke without rebuilding, so the field
                    // keeps focus; preview errors are shown on this field.
                    node.set(spec.name(), s.toString().trim());
                    schedulePreview(input);
                }
            });
            row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        TextView remove = text(activity, "删除", 12);
        remove.setTextColor(0xFFD32F2F);
        remove.setGravity(Gravity.CENTER);
        remove.setMinHeight(activity.dp(42));
        remove.setContentDescription("删除" + spec.label());
        activity.setTapClickListener(remove, v -> {
            // Removing an attribute changes both the rows and the add list, hence the full
            // rebuild.
            node.remove(spec.name());
            rebuildProperties();
            schedulePreview(null);
        });
        row.addView(remove, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(42)));
        parent.addView(row);
    }

    /**
     * Lists each absent attribute as "label  (name)"; choosing one stores the schema default, then
     * the rebuild shows its new row.
     */
    private void showAddAttribute(VectorDrawableDocument.Node node,
                                  List<VectorDrawableDocument.AttributeSpec> specs) {
        String[] names = new String[specs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = specs.get(i).label() + "  (" + specs.get(i).name() + ")";
        }
        showAlert(new AlertDialog.Builder(activity)
                .setTitle("添加属性")
                .setItems(names, (dialog, which) -> {
                    VectorDrawableDocument.AttributeSpec spec = specs.get(which);
                    node.set(spec.name(), spec.defaultValue());
                    rebuildProperties();
                    schedulePreview(null);
                })
                .setNegativeButton("取消", null)
                .create());
    }

    /**
     * Path text is stored trimmed and unchecked; parse problems surface only through the preview's
     * error text. The rebuild refreshes the truncated summary.
     */
    private void showPathDialog(VectorDrawableDocument.Node node,
                                VectorDrawableDocument.AttributeSpec spec) {
        EditText input = input("路径数据", true);
        input.setTypeface(android.graphics.Typeface.MONOSPACE);
        input.setMinLines(8);
        input.setText(node.get(spec.name()));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(spec.label())
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", null)
                .create();
        showAlert(dialog);
        // Listener replaced after show for the same reason as in showImport, so only Apply closes
        // the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            node.set(spec.name(), input.getText().toString().trim());
            dialog.dismiss();
            rebuildProperties();
            schedulePreview(null);
        });
    }

    /**
     * Unlike path data, a color is checked with Color.parseColor before it is stored, and only the
     * swatch is updated instead of rebuilding all cards.
     */
    private void showColorDialog(VectorDrawableDocument.Node node,
                                 VectorDrawableDocument.AttributeSpec spec, TextView swatch) {
        EditText input = input("颜色，例如 #FFFFFFFF", false);
        input.setText(node.get(spec.name()));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(spec.label())
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", null)
                .create();
        showAlert(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String value = input.getText().toString().trim();
                Color.parseColor(value);
                node.set(spec.name(), value);
                updateColorSwatch(swatch, value);
                dialog.dismiss();
                schedulePreview(null);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                input.setError("请输入合法颜色，例如 #FFFFFFFF");
            }
        });
    }

    /**
     * Debounces previews: each call cancels the pending run and posts a new one 220 ms out, so a
     * burst of keystrokes yields one refresh 220 ms after the last. The most recent error target
     * wins. The null check covers calls before showEditor has built the view.
     */
    private void schedulePreview(EditText errorTarget) {
        if (properties == null) return;
        properties.removeCallbacks(previewRunnable);
        previewSource = errorTarget;
        properties.postDelayed(previewRunnable, 220);
    }

    /**
     * Parses the current source, stops the old animation, installs and auto-starts the new
     * drawable, then applies tint and size. On failure the previous drawable stays shown and only
     * the error text changes.
     */
    private void refreshPreview(EditText errorTarget) {
        try {
            RingerVectorXml parsed = RingerVectorXml.parse(
                    xmlSource == null ? document.toXml() : xmlSource.getText().toString(),
                    activity);
            if (previewDrawable instanceof Animatable) {
                ((Animatable) previewDrawable).stop();
            }
            previewDrawable = parsed.newDrawable(activity);
            preview.setImageDrawable(previewDrawable);
            if (previewDrawable instanceof Animatable) {
                ((Animatable) previewDrawable).start();
            }
            // Tint is black on the light background and white on the dark one, so the icon stays
            // visible in both.
            preview.setImageTintList(ColorStateList.valueOf(darkPreview ? 0xFFFFFFFF : 0xFF000000));
            // Size changes go through the layout params, so requestLayout is needed for them to
            // take effect.
            preview.getLayoutParams().width = activity.dp(previewSize);
            preview.getLayoutParams().height = activity.dp(previewSize);
            preview.requestLayout();
            previewError.setText("");
            if (errorTarget != null) errorTarget.setError(null);
        } catch (IllegalArgumentException e) {
            if (errorTarget != null) errorTarget.setError(e.getMessage());
            previewError.setText(e.getMessage());
        }
    }

    /**
     * Returns the schema attributes the node lacks, in the order specsFor returns.
     */
    private List<VectorDrawableDocument.AttributeSpec> missing(VectorDrawableDocument.Node node) {
        ArrayList<VectorDrawableDocument.AttributeSpec> result = new ArrayList<>();
        for (VectorDrawableDocument.AttributeSpec spec :
                VectorDrawableDocument.specsFor(node.tag())) {
            if (!node.has(spec.name())) result.add(spec);
        }
        return result;
    }

    /**
     * Maps known tags to display titles and shows unknown tags as-is; a non-blank name attribute
     * is appended, e.g. a path named wave becomes "路径图层 · wave".
     */
    private String nodeTitle(VectorDrawableDocument.Node node) {
        String name = node.get("name");
        String tag = switch (node.tag()) {
            case "vector" -> "画布基础";
            case "group" -> "图层组";
            case "path" -> "路径图层";
            case "clip-path" -> "裁剪路径";
            case "gradient" -> "渐变";
            case "item" -> "渐变色标";
            case "aapt:attr" -> "渐变属性";
            case "set" -> "动画集合";
            case "objectAnimator" -> "属性动画";
            case "target" -> "动画目标";
            case "propertyValuesHolder" -> "属性值集合";
            case "keyframe" -> "关键帧";
            case "animated-vector" -> "动画矢量";
            default -> node.tag();
        };
        return name == null || name.isBlank() ? tag : tag + " · " + name;
    }

    /**
     * Sets the stage background and redraws so the tint in refreshPreview matches the new
     * background.
     */
    private void setPreview(boolean dark) {
        darkPreview = dark;
        preview.setBackground(activity.roundRect(dark ? 0xFF202124 : 0xFFF4F5F6, 8));
        refreshPreview(null);
    }

    private void setPreviewSize(int dp) {
        previewSize = dp;
        refreshPreview(null);
    }

    /**
     * Does nothing for static drawables; restart stops first so start runs the animation again
     * from the beginning.
     */
    private void playPreview(boolean restart) {
        if (!(previewDrawable instanceof Animatable)) return;
        Animatable animatable = (Animatable) previewDrawable;
        if (restart) animatable.stop();
        animatable.start();
    }

    private void addTool(LinearLayout parent, String label, Runnable action) {
        TextView button = text(activity, label, 12);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(activity.primaryColor());
        button.setMinHeight(activity.dp(36));
        activity.setTapClickListener(button, v -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(0, activity.dp(36), 1));
    }

    /**
     * Alpha is forced opaque so translucent colors still fill the swatch; text turns black when
     * luminance exceeds 0.5, else white, e.g. #80FFFFFF becomes opaque white with black text. An
     * unparseable value updates only the text.
     */
    private void updateColorSwatch(TextView swatch, String value) {
        try {
            int color = Color.parseColor(value);
            swatch.setBackground(activity.outlinedRect(
                    color | 0xFF000000, activity.strokeColor(), 1, 8));
            swatch.setTextColor(Color.luminance(color | 0xFF000000) > 0.5f ? 0xFF000000 : 0xFFFFFFFF);
            swatch.setText(value);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            swatch.setText(value);
        }
    }

    private Spinner spinner(String[] items) {
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * Single-line unless multiline is set; suggestions are turned off for code-like input.
     */
    private EditText input(String hint, boolean multiline) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setContentDescription(hint);
        input.setTextColor(activity.textColor());
        input.setHintTextColor(activity.subtextColor());
        input.setSingleLine(!multiline);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        return input;
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private static TextView text(MainActivity activity, String value, int sizeSp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(activity.textColor());
        return view;
    }

    /**
     * Values over 80 characters become their first 77 plus "...", e.g. a 100-character path shows
     * as exactly 80 characters.
     */
    private String summarize(String value) {
        return value.length() > 80 ? value.substring(0, 77) + "..." : value;
    }

    /**
     * Shows the dialog before styling it, since its window and buttons exist only after show;
     * callers then call getButton on the shown dialog.
     */
    private void showAlert(AlertDialog dialog) {
        dialog.show();
        activity.styleDialog(dialog);
        activity.attachDialogButtonHaptics(dialog);
    }
}

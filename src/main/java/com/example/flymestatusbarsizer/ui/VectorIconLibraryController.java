/*
 * Lets the user import vector drawable code through an editor and then save it into one of five
 * targets: the vibrate, silent or alarm ringer libraries, the battery library or a Bluetooth pack.
 * addSettingsRow puts the entry row on a page, and tapping it opens VectorDrawableEditor, whose
 * save callback builds an instance holding the XML text, the parsed vector and a completion
 * callback, then calls showSaveDialog. That dialog keeps lists of overwritable entries, which a
 * refresh step rebuilds whenever the target or mode changes, and saveDocument reads spinner
 * positions as indexes into those same lists. Each save loads the library from the activity's
 * preferences, writes a modified copy back and notifies the module.
 */
package com.example.flymestatusbarsizer.ui;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.feature.battery.BatteryIconLibrary;
import com.example.flymestatusbarsizer.feature.battery.BatteryIconPack;
import com.example.flymestatusbarsizer.feature.statusbar.BluetoothIconLibrary;
import com.example.flymestatusbarsizer.feature.statusbar.BluetoothIconState;
import com.example.flymestatusbarsizer.feature.statusbar.RingerIconLibrary;
import com.example.flymestatusbarsizer.feature.statusbar.RingerVectorXml;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Each instance serves one save flow: it is created from the editor's callback and shows one save
 * dialog.
 */
public final class VectorIconLibraryController {
    private final MainActivity activity;
    /**
     * Raw vector XML text from the editor, stored as-is as a battery part, a Bluetooth icon or a
     * ringer entry.
     */
    private final String xml;
    /**
     * Parsed form of the same XML, saved alongside it for Bluetooth and ringer targets; the
     * battery path uses only the text.
     */
    private final RingerVectorXml vector;
    /**
     * Runs once after a successful save, after the dialog has been dismissed.
     */
    private final Runnable onSaved;

    private VectorIconLibraryController(MainActivity activity,
                                        String xml, RingerVectorXml vector, Runnable onSaved) {
        this.activity = activity;
        this.xml = xml;
        this.vector = vector;
        this.onSaved = onSaved;
    }

    /**
     * Builds a row with a title and subtitle on the left and a chevron on the right; tapping it
     * starts the import-then-save flow.
     */
    public static void addSettingsRow(MainActivity activity, LinearLayout page) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);//把这一行的内容在垂直方向居中。
        row.setMinimumHeight(activity.dp(60));//最小高度。
        LinearLayout lines = new LinearLayout(activity);
        lines.setOrientation(LinearLayout.VERTICAL);//纵向排列。
        lines.addView(text(activity, "矢量图标编辑器", 15));
        TextView description = text(activity, "粘贴代码、修改属性并保存到图标库", 12);
        description.setTextColor(activity.subtextColor());
        lines.addView(description);
        // Width 0 with weight 1 lets the text column take whatever space the 32dp chevron leaves.
        row.addView(lines, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView chevron = text(activity, "›", 25);
        chevron.setTextColor(activity.subtextColor());
        row.addView(chevron, new LinearLayout.LayoutParams(activity.dp(32), ViewGroup.LayoutParams.WRAP_CONTENT));
        // The editor hands back xml, vector and its own onSaved, and a new controller is built for
        // each save, so those values are never shared between imports.
        activity.setTapClickListener(row, tapped -> new VectorDrawableEditor(activity).showImport(
                (xml, vector, onSaved) -> new VectorIconLibraryController(
                        activity, xml, vector, onSaved
                ).showSaveDialog()
        ));
        page.addView(row);
    }

    /**
     * Builds the save form and wires it so refresh runs once before the dialog opens and again
     * after every target or mode change.
     */
    private void showSaveDialog() {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);//纵向排列。
        page.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0);//避免内容紧贴边缘。
        RadioGroup typeGroup = new RadioGroup(activity);
        // Ids 1 to 5 are set by hand so later code can compare getCheckedRadioButtonId with these
        // literals: 1 vibrate, 2 silent, 3 battery, 4 Bluetooth, 5 alarm.
        RadioButton vibrate = radio("震动图标库", 1), silent = radio("静音图标库", 2),
                battery = radio("电池图标库", 3), bluetooth = radio("蓝牙图标包", 4),
                alarm = radio("闹钟图标库", 5);
        typeGroup.addView(vibrate);
        typeGroup.addView(silent);
        typeGroup.addView(battery);
        typeGroup.addView(bluetooth);
        typeGroup.addView(alarm);
        typeGroup.check(1);
        page.addView(typeGroup);
        RadioGroup modeGroup = new RadioGroup(activity);
        // Mode ids 10 (create) and 11 (overwrite) use a separate range from the type ids.
        RadioButton create = radio("新建图标", 10), overwrite = radio("覆盖已有图标", 11);
        modeGroup.addView(create);
        modeGroup.addView(overwrite);
        modeGroup.check(10);
        page.addView(modeGroup);
        EditText nameInput = new EditText(activity);
        nameInput.setHint("图标名称");
        nameInput.setContentDescription("图标名称");
        nameInput.setTextColor(activity.textColor());
        nameInput.setHintTextColor(activity.subtextColor());
        nameInput.setSingleLine(true);//只允许单行输入。
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameInput.setText("自定义矢量图标");
        page.addView(nameInput);
        // Starts with a single placeholder; refresh replaces its adapter with the real list of
        // names.
        Spinner entrySpinner = spinner(new String[]{"新建条目"});
        // The five labels follow the same order as the keys array in saveDocument, so, for
        // example, position 2 writes backgroundXml.
        Spinner partSpinner = spinner(new String[]{"外壳", "电芯", "空电量背景", "充电", "快充"});
        page.addView(entrySpinner);
        page.addView(partSpinner);
        partSpinner.setVisibility(View.GONE);
        // refresh fills these three lists and saveDocument reads them, so entrySpinner position i
        // refers to element i of whichever list matches the current type.
        List<RingerIconLibrary.Entry> ringerEntries = new ArrayList<>();
        List<BatteryIconLibrary.Entry> batteryEntries = new ArrayList<>();
        List<BluetoothIconLibrary.Pack> bluetoothPacks = new ArrayList<>();
        // Titles are placed by ordinal, so a stateSpinner position maps straight back through
        // BluetoothIconState.values().
        String[] states = new String[BluetoothIconState.values().length];
        for (BluetoothIconState state : BluetoothIconState.values()) states[state.ordinal()] = state.title;
        Spinner stateSpinner = spinner(states);
        page.addView(stateSpinner);
        TextView addPack = text(activity, "添加图标包", 14);
        addPack.setGravity(Gravity.CENTER);//把文本内容在控件内部居中显示。
        addPack.setMinHeight(activity.dp(48));
        addPack.setTextColor(activity.primaryColor());
        page.addView(addPack);
        Runnable refresh = () -> {//按所选保存目标刷新控件和可覆盖条目。
            boolean batterySelected = typeGroup.getCheckedRadioButtonId() == 3;
            boolean bluetoothSelected = typeGroup.getCheckedRadioButtonId() == 4;
            boolean alarmSelected = typeGroup.getCheckedRadioButtonId() == 5;
            partSpinner.setVisibility(batterySelected ? View.VISIBLE : View.GONE);
            stateSpinner.setVisibility(bluetoothSelected ? View.VISIBLE : View.GONE);
            // Bluetooth always overwrites an icon inside an existing pack, so the create/overwrite
            // choice and the name field are hidden for it.
            modeGroup.setVisibility(bluetoothSelected ? View.GONE : View.VISIBLE);
            nameInput.setVisibility(bluetoothSelected ? View.GONE : View.VISIBLE);
            entrySpinner.setVisibility(batterySelected || bluetoothSelected || modeGroup.getCheckedRadioButtonId() == 11 ? View.VISIBLE : View.GONE);//根据布尔状态决定这部分内容是否参与布局和可见。
            List<String> names = new ArrayList<>();
            // Battery lists every entry, Bluetooth lists only packs that are not built in, and
            // ringer targets list only non-builtin entries that carry a vector.
            if (batterySelected) {
                batteryEntries.clear();
                for (BatteryIconLibrary.Entry entry : BatteryIconLibrary.load(activity.prefs()).entries) {
                    batteryEntries.add(entry);
                    names.add(entry.pack().name);
                }
            } else if (bluetoothSelected) {
                bluetoothPacks.clear();
                for (BluetoothIconLibrary.Pack pack : BluetoothIconLibrary.load(
                        activity.prefs(), activity
                ).packs()) {
                    if (!pack.builtIn()) {//检查当前蓝牙图标包是否不是内置包。
                        bluetoothPacks.add(pack);
                        names.add(pack.name());
                    }
                }
            } else {
                ringerEntries.clear();
                RingerIconLibrary.Target target = typeGroup.getCheckedRadioButtonId() == 2
                        ? RingerIconLibrary.Target.SILENT
                        : alarmSelected ? RingerIconLibrary.Target.ALARM : RingerIconLibrary.Target.VIBRATE;
                for (RingerIconLibrary.Entry entry : RingerIconLibrary.load(activity.prefs(), target).entries) {
                    if (!entry.id().startsWith("builtin:") && entry.vector() != null) {//跳过内置条目和没有矢量数据的条目。
                        ringerEntries.add(entry);
                        names.add(entry.name());
                    }
                }
            }
            // The add-pack button appears only for Bluetooth when there are no user packs.
            addPack.setVisibility(bluetoothSelected && bluetoothPacks.isEmpty() ? View.VISIBLE : View.GONE);
            // A placeholder keeps the spinner from being empty; for example, silent with no custom
            // entries shows only the 没有可覆盖图标 item.
            if (names.isEmpty()) {
                names.add(bluetoothSelected ? "请先添加图标包" : batterySelected ? "请选择电池图标包" : "没有可覆盖图标");
            }
            setSpinnerItems(entrySpinner, names);
            // Outside Bluetooth, names is never empty at this point, so the real test is whether
            // its only item is a 没有 or 请选择 placeholder; battery with no entries therefore disables
            // overwrite.
            overwrite.setEnabled(bluetoothSelected ? !bluetoothPacks.isEmpty()
                    : !names.isEmpty() && (names.size() != 1 || !names.get(0).startsWith("没有")
                    && !names.get(0).startsWith("请选择")));
            if (!overwrite.isEnabled() && modeGroup.getCheckedRadioButtonId() == 11) {//已选中“覆盖已有图标”但它不再可用时改回新建。
                modeGroup.check(10);
            }
        };
        // After a pack is created, refresh reloads the packs and the loop selects the new pack by
        // id in the rebuilt spinner.
        activity.setTapClickListener(addPack, tapped -> BluetoothIconLibraryEditor
                .createPack(activity, pack -> {
                    refresh.run();
                    for (int i = 0; i < bluetoothPacks.size(); i++) {
                        if (bluetoothPacks.get(i).id().equals(pack.id())) entrySpinner.setSelection(i);
                    }
                }));
        // Both groups rerun refresh, because entrySpinner visibility depends on the mode as well
        // as the type.
        typeGroup.setOnCheckedChangeListener((group, id) -> refresh.run());
        modeGroup.setOnCheckedChangeListener((group, id) -> refresh.run());
        refresh.run();
        // The positive button gets a null listener here and is rewired after show, so a failed
        // validation leaves the dialog open; only saveDocument dismisses it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("保存到图标库")
                .setView(page)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        showAlert(dialog);
        // getButton returns the button only after the dialog is shown, which is why this follows
        // showAlert.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                saveDocument(dialog, typeGroup, modeGroup, nameInput, entrySpinner,
                        partSpinner, ringerEntries, batteryEntries, bluetoothPacks, stateSpinner, false));
    }

    /**
     * Validates input, asks once for overwrite confirmation and then writes the chosen library;
     * the confirmation's positive button calls back into this method with confirmedOverwrite true,
     * which skips the prompt.
     */
    private void saveDocument(AlertDialog dialog, RadioGroup typeGroup, RadioGroup modeGroup,
                              EditText nameInput, Spinner entrySpinner, Spinner partSpinner,
                              List<RingerIconLibrary.Entry> ringerEntries,
                              List<BatteryIconLibrary.Entry> batteryEntries,
                              List<BluetoothIconLibrary.Pack> bluetoothPacks, Spinner stateSpinner,
                              boolean confirmedOverwrite) {
        String name = nameInput.getText().toString().trim();
        boolean bluetooth = typeGroup.getCheckedRadioButtonId() == 4;
        // The name is ignored for Bluetooth because its input is hidden; other targets need a
        // non-blank trimmed name.
        if (!bluetooth && name.isEmpty()) {
            nameInput.setError("请输入图标名称");
            return;
        }
        if (bluetooth && bluetoothPacks.isEmpty()) {
            activity.showToast("请先添加图标包");
            return;
        }
        // Bluetooth always counts as an overwrite, so it always asks for confirmation first.
        boolean overwrite = bluetooth || modeGroup.getCheckedRadioButtonId() == 11;
        if (overwrite && !confirmedOverwrite) {
            // The Bluetooth message names the pack and state from the same spinner positions the
            // save will use.
            showAlert(new AlertDialog.Builder(activity)
                    .setTitle("确认覆盖？")
                    .setMessage(bluetooth
                            ? "替换「" + bluetoothPacks.get(entrySpinner.getSelectedItemPosition()).name()
                            + "」中的「" + BluetoothIconState.values()[stateSpinner.getSelectedItemPosition()].title
                            + "」图标？" : "保存后会替换所选图标的内容。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("覆盖", (confirmed, which) -> saveDocument(
                            dialog, typeGroup, modeGroup, nameInput, entrySpinner, partSpinner,
                            ringerEntries, batteryEntries, bluetoothPacks, stateSpinner, true))
                    .create());
            return;
        }
        try {
            // For battery, the chosen library entry serves as the template even when creating, so
            // a new pack copies all its other parts from that entry.
            if (typeGroup.getCheckedRadioButtonId() == 3) {
                BatteryIconLibrary library = BatteryIconLibrary.load(activity.prefs());
                // The position is clamped into range: -1, which getSelectedItemPosition returns
                // when nothing is selected, becomes 0, and an empty list falls back to the
                // library's selected entry.
                BatteryIconLibrary.Entry editing = batteryEntries.isEmpty() ? library.selectedEntry()
                        : batteryEntries.get(Math.min(
                        Math.max(0, entrySpinner.getSelectedItemPosition()),
                        batteryEntries.size() - 1
                ));
                String[] keys = {"shellXml", "fillXml", "backgroundXml", "chargingXml", "quickChargingXml"};
                // Copies the template JSON, sets the name, replaces only the chosen part key with
                // the new XML and parses the result; a JSONException here is handled by the catch
                // below.
                BatteryIconPack pack = BatteryIconPack.parse(new JSONObject(editing.pack().json)
                        .put("name", name)
                        .put(keys[Math.max(0, partSpinner.getSelectedItemPosition())], xml)
                        .toString());
                // When overwriting, the edited entry's own id is exempt from the duplicate-name
                // check, so it can keep its current name.
                ensureBatteryName(library, name, overwrite ? editing.id() : "");
                List<BatteryIconLibrary.Entry> copied = new ArrayList<>(library.entries);
                // Removing by id and then appending moves an overwritten entry to the end of the
                // list, while a new UUID simply appends; the selected value is carried over
                // unchanged.
                String id = overwrite ? editing.id() : UUID.randomUUID().toString();
                copied.removeIf(entry -> entry.id().equals(id));
                copied.add(new BatteryIconLibrary.Entry(id, pack));
                persistBattery(new BatteryIconLibrary(copied, library.selected));
            } else if (typeGroup.getCheckedRadioButtonId() == 4) {
                // For Bluetooth, the chosen pack is looked up again by id in a freshly loaded
                // library, and only the icon for the chosen state is replaced before the whole
                // library is encoded.
                BluetoothIconLibrary library = BluetoothIconLibrary.load(
                        activity.prefs(), activity
                );
                BluetoothIconLibrary.Pack pack = library.pack(
                        bluetoothPacks.get(entrySpinner.getSelectedItemPosition()).id()
                );
                BluetoothIconState state = BluetoothIconState.values()[
                        stateSpinner.getSelectedItemPosition()
                        ];
                activity.prefs().edit().putString(
                        "status_bar_bluetooth_icon_packs",
                        library.withPack(pack.withIcon(
                                state, new BluetoothIconLibrary.Icon(xml, vector)
                        )).encode()
                ).apply();//保存配置变更。
                SettingsStore.notifyChanged(activity);//通知模块当前配置已变更。
            } else {
                // The three ringer targets share one path; the type id picks which library key is
                // loaded and written.
                RingerIconLibrary.Target target = typeGroup.getCheckedRadioButtonId() == 2
                        ? RingerIconLibrary.Target.SILENT
                        : typeGroup.getCheckedRadioButtonId() == 5
                        ? RingerIconLibrary.Target.ALARM
                        : RingerIconLibrary.Target.VIBRATE;
                RingerIconLibrary library = RingerIconLibrary.load(activity.prefs(), target);
                // An entry is edited only in overwrite mode with at least one candidate; otherwise
                // a new entry with a random UUID is created.
                RingerIconLibrary.Entry editing = overwrite && !ringerEntries.isEmpty()
                        ? ringerEntries.get(Math.min(entrySpinner.getSelectedItemPosition(), ringerEntries.size() - 1)) : null;
                ensureRingerName(library, name, editing == null ? "" : editing.id());
                RingerIconLibrary.Entry entry = new RingerIconLibrary.Entry(
                        editing == null ? UUID.randomUUID().toString() : editing.id(), name, xml, vector, null
                );
                List<RingerIconLibrary.Entry> copied = new ArrayList<>(library.entries);
                // Overwritten entries keep their list position, and new entries go to the front.
                if (editing != null) copied.set(copied.indexOf(editing), entry);
                else copied.add(0, entry);
                activity.prefs().edit().putString(
                        RingerIconLibrary.key(target), new RingerIconLibrary(copied, library.selected).encode()
                ).apply();//保存配置变更。
                SettingsStore.notifyChanged(activity);//通知模块当前配置已变更。
            }
            // Dismiss and onSaved run only after every write has succeeded; an exception skips
            // them and keeps the dialog open.
            dialog.dismiss();
            onSaved.run();
            activity.showToast(bluetooth ? "已保存到图标包"
                    : "已保存到图标库");
        } catch (IllegalArgumentException | org.json.JSONException e) {
            if (bluetooth) activity.showToast(e.getMessage());
            else nameInput.setError(e.getMessage());
        }
    }

    /**
     * Stores the whole encoded battery library under battery_icon_library and notifies the module.
     */
    private void persistBattery(BatteryIconLibrary library) {
        activity.prefs().edit().putString("battery_icon_library", library.encode()).apply();//保存配置变更。
        SettingsStore.notifyChanged(activity);//通知模块当前配置已变更。
    }

    /**
     * Rejects the reserved name 内置矢量图标 and any name another entry already uses; the entry whose id
     * equals allowed may keep its name.
     */
    private void ensureRingerName(RingerIconLibrary library, String name, String allowed) {
        if (name.equals("内置矢量图标") || library.entries.stream()
                .anyMatch(entry -> !entry.id().equals(allowed) && entry.name().equals(name))) {//检查当前项是否不是刚才允许的。
            throw new IllegalArgumentException("同名图标已存在，请换一个名称");
        }
    }

    /**
     * Applies the same duplicate rule to battery entries, matched on the pack name, with no
     * reserved name.
     */
    private void ensureBatteryName(BatteryIconLibrary library, String name, String allowed) {
        if (library.entries.stream().anyMatch(entry -> !entry.id().equals(allowed) && entry.pack().name.equals(name))) {//检查当前项是否不是刚才允许的。
            throw new IllegalArgumentException("同名图标包已存在，请换一个名称");
        }
    }

    /**
     * Builds a spinner over a fixed array using the platform's simple item and dropdown layouts.
     */
    private Spinner spinner(String[] values) {
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_item, values
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * Installing a new adapter also resets the selection to the first item, so each refresh starts
     * the entry choice from position 0.
     */
    private void setSpinnerItems(Spinner spinner, List<String> values) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_item, values
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Ids are set explicitly so RadioGroup.check and getCheckedRadioButtonId work with the literal
     * numbers used in this class.
     */
    private RadioButton radio(String text, int id) {
        RadioButton button = new RadioButton(activity);
        button.setId(id);
        button.setText(text);
        button.setTextColor(activity.textColor());
        return button;
    }

    /**
     * Creates a plain text view in the activity's text color; the size is in sp, TextView's
     * default unit.
     */
    private static TextView text(MainActivity activity, String text, int size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(activity.textColor());
        return view;
    }

    /**
     * Shows the dialog first and then applies the activity's styling and button haptics, since the
     * dialog's buttons exist only after show().
     */
    private void showAlert(AlertDialog dialog) {
        dialog.show();
        activity.styleDialog(dialog);
        activity.attachDialogButtonHaptics(dialog);
    }
}

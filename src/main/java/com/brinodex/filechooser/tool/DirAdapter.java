/*
 * Adapts a list of File objects for an AdapterView, drawing each row with a name, size, date and
 * icon, and keeping a set of selected files. Selection lives in selectedFiles, keyed by each
 * File's hashCode, and getItemId returns that same hash, so toggleSelection, isPositionSelected
 * and getView all look rows up by one key. toggleSelection flips an entry and calls
 * notifyDataSetChanged, and getView then tints or clears the row background. When a GetView is
 * set, getView hands it the file and its selected flag and skips the built-in row.
 */
package com.brinodex.filechooser.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.brinodex.filechooser.R;
import com.brinodex.filechooser.internals.FileUtil;
import com.brinodex.filechooser.internals.UiUtil;
import com.brinodex.filechooser.internals.WrappedDrawable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

/**
 * 個々のファイルを表示するListAdapter。<br>
 * 選択状態を保持する機能を持つ。
 *
 **/
public class DirAdapter extends ArrayAdapter<File> {
    private SimpleDateFormat dateFormat;
    private Drawable folderIcon = null;
    private Drawable fileIcon = null;
    private boolean thumbnailsEnabled = false;
    /**
     * Maps a File's hashCode to that File; setItems does not touch it, so a selection stays in
     * place when the list is reloaded with files of the same paths.
     */
    private SparseArray<File> selectedFiles = new SparseArray<>();
    private PorterDuffColorFilter tintFilter;
    private GetView customView = null;
    /**
     * getPositionStack hands out this same instance, and nothing in this class pushes or pops it,
     * so callers own its contents.
     */
    private Stack<Integer> positionStack = new Stack<>();

    /**
     * コンストラクタ。
     *
     * @param context    コンテキスト
     * @param dateFormat パターン
     */
    public DirAdapter(Context context, String dateFormat) {
        super(context, R.layout.item_file, R.id.text_name, new ArrayList<>());
        initialize(dateFormat);
    }

    /**
     * @param context    コンテキスト
     * @param files      データの入ったList
     * @param layout     レイアウトリソース
     * @param dateFormat 日付フォーマットのパターン
     */
    public DirAdapter(Context context, List<File> files, int layout, String dateFormat) {

        super(context, layout, R.id.text_name, files);
        initialize(dateFormat);

    }

    @SuppressLint("SimpleDateFormat")
    private void initialize(String dateFormat) {
        // A null or blank pattern falls back to the default; any other is trimmed, so "
        // yyyy-MM-dd " becomes "yyyy-MM-dd". SimpleDateFormat throws IllegalArgumentException
        // below if the trimmed pattern is invalid.
        if (dateFormat == null || "".equals(dateFormat.trim())) {
            dateFormat = "yyyy/MM/dd HH:mm:ss";
        } else {
            dateFormat = dateFormat.trim();
        }
        this.dateFormat = new SimpleDateFormat(dateFormat);

        //アイコン周り
        this.folderIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_folder);
        this.fileIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_file);

        TypedArray typedArray = getContext().obtainStyledAttributes(R.styleable.FileChooserStyle);

        // Reads the tint from the theme's FileChooserStyle attribute, using the selection_tint
        // color when the theme leaves it unset; the array is recycled right after this single
        // read.
        int tintColor = typedArray.getColor(R.styleable.FileChooserStyle_fileListItemSelectedTint,
                getContext().getResources().getColor(R.color.selection_tint));
        typedArray.recycle();

        this.tintFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * 選択項目をクリアする。
     */
    public void clearSelection() {
        selectedFiles.clear();
    }

    /**
     * パスのポジションスタックを取得する。
     *
     * @return パスのポジションのスタック
     */
    public Stack<Integer> getPositionStack() {
        return positionStack;
    }

    /**
     * 選択されているリストを返す。
     *
     * @return 選択されているファイルのリスト
     */
    public List<File> getSelectedFiles() {
        // SparseArray keeps its keys sorted, so the list comes out in ascending hashCode order,
        // not in the order the files were selected.
        List<File> selected = new ArrayList<>();
        // getは遅い
        for (int i = 0; i < selectedFiles.size(); i++) {
            selected.add(selectedFiles.valueAt(i));
        }
        return selected;
    }

    public boolean hasSelection() {
        return selectedFiles.size() > 0;
    }

    /**
     * 指定した位置のアイテムが選択されているかどうかを返す。
     *
     * @param position 指定位置
     * @return true:選択されていればtrue
     */
    public boolean isPositionSelected(int position) {

        return isIdSelected((int) getItemId(position));
    }

    /**
     * ファイルセットから指定したHashCodeが選択されているかどうかを返す。
     *
     * @param id ファイルのHashCode
     * @return true:選択されていればtrue
     */
    public boolean isIdSelected(int id) {

        return selectedFiles.get(id, null) != null;
    }

    @Override
    public long getItemId(int position) {
        // A position past the end falls back to the first item's hash, and an empty list yields 0;
        // for example, with two items, position 5 returns getItem(0).hashCode().
        int id;
        try {
            id = getItem(position).hashCode();
        } catch (IndexOutOfBoundsException e) {
            try {
                id = getItem(0).hashCode();
            } catch (IndexOutOfBoundsException e1) {
                return 0L;
            }
        }
        return id;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        File file = super.getItem(position);
        if (file == null) {
            return super.getView(position, convertView, parent);
        }

        boolean isSelected = selectedFiles.get(file.hashCode(), null) != null;

        if (this.customView != null) {
            // The custom view gets the file, its selected flag and false for the deprecated flag,
            // and everything below is skipped, so selection tinting becomes its job.
            return this.customView.createView(file, isSelected, false, convertView, parent, LayoutInflater.from(getContext()));
        }

        ViewGroup viewGroup = (ViewGroup) super.getView(position, convertView, parent);

        //以降テキスト系設定
        TextView nameView = viewGroup.findViewById(R.id.text_name);
        TextView sizeView = viewGroup.findViewById(R.id.text_size);
        TextView dateView = viewGroup.findViewById(R.id.text_date);
        // Rows are recycled, so a date view hidden for an earlier directory must be made visible
        // again.
        dateView.setVisibility(View.VISIBLE);

        nameView.setText(file.getName());
        Drawable img;

        //ここでアイコン領域の設定
        if (file.isDirectory()) {
            //コンテントの数を数えるのは無駄が多いので何も無し。
            img = this.folderIcon.getConstantState().newDrawable();
            sizeView.setText("");

            // File.lastModified returns 0 when the time is unknown, so such a directory shows no
            // date instead of a formatted zero.
            if (file.lastModified() != 0) {
                dateView.setText(dateFormat.format(new Date(file.lastModified())));
            } else {
                dateView.setVisibility(View.GONE);
            }
        } else {
            Drawable icon = null;
            if (thumbnailsEnabled) {
                //サムネイルはURIから取得する
                icon = UiUtil.getThumbnail(getContext(), Uri.fromFile(file));
                if (icon != null) {
                    icon = new WrappedDrawable(icon, 24f, 24f);
                }
            }
            if (icon == null) {
                icon = this.fileIcon;
            }
            // newDrawable gives each row its own Drawable built from the shared state, so the
            // hidden-file filter below lands on this copy and not on the shared folder or file
            // icon.
            img = icon.getConstantState().newDrawable();

            sizeView.setText(FileUtil.getReadableFileSize(file.length()));
            dateView.setText(dateFormat.format(new Date(file.lastModified())));
        }
        if (file.isHidden()) {
            //非表示ファイルは少し透過する
            PorterDuffColorFilter dim = new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_ATOP);
            img.mutate().setColorFilter(dim);
        }

        nameView.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

        View itemView = viewGroup.findViewById(R.id.item_root);

        //選択の色
        if (itemView.getBackground() == null)   //透明だったら
            itemView.setBackgroundResource(R.color.item_background);
        // A recycled row may still carry the tint of an earlier selected file, so an unselected
        // row clears the filter explicitly.
        if (!isSelected) {
            itemView.getBackground().clearColorFilter();
        } else {
            itemView.getBackground().setColorFilter(this.tintFilter);
        }
        return viewGroup;
    }

    /**
     * 指定ポジションの項目の選択状態を切り替える。
     *
     * @param position 指定位置
     */
    public void toggleSelection(int position) {

        int id = (int) getItemId(position);

        if (selectedFiles.get(id, null) == null) {
            selectedFiles.append(id, getItem(position));
        } else {
            selectedFiles.delete(id);
        }
        notifyDataSetChanged();
    }

    /**
     * 新たにAdapterが保持しているアイテムと入れ替える。
     *
     * @param files ファイルのList
     */
    public void setItems(List<File> files) {
        // Notification is off during clear so that only addAll's change notice reaches the view;
        // switching it back on before addAll is what lets addAll notify.
        setNotifyOnChange(false);
        super.clear();
        setNotifyOnChange(true);

        super.addAll(files);
    }

    /**
     * A list holding nothing but one RootFile counts as empty, as does a zero count, so an
     * AdapterView shows its empty view in both cases.
     */
    @Override
    public boolean isEmpty() {
        //ArrayAdapterはgetCount＝0と空判定してくる。
        //RootFileが一つだけ存在して返ってくる可能性が・・・。

        return this.getCount() == 0 || (this.getCount() == 1 && this.getItem(0) instanceof RootFile);
    }

    /**
     * AdapterViewでの1要素の表示をカスタマイズする際の表示を定義する。
     */
    @FunctionalInterface
    public interface GetView {
        @NonNull
        View createView(@NonNull File file, boolean isSelected, @Deprecated boolean isCusrrentDir, View convertView, @NonNull ViewGroup baseParent, @NonNull LayoutInflater inflater);
    }
}

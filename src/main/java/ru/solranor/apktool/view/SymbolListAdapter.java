/*
 * Keeps a filtered copy of the symbol list, holding either the kind 3 symbols or all others,
 * narrowed by a lowercase name query, and rebuilds it on every filter or mode switch. Rows show
 * the name in bold accent colour, with the line and a detail under it. A click sends the symbol's
 * line to the editor and dismisses the dialog given to setDialog, and a long press copies the text
 * built by referenceOf. getSelectedPosition picks a row from the line given to setCurrentLine.
 */
package ru.solranor.apktool.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.SmaliSymbol;
import ru.solranor.apktoolX.R;

/**
 * The symbols of the edited file: the class and its members, or its const-strings. A click moves
 * the editor to the symbol's line and closes the dialog; a long press copies the symbol as smali
 * writes it in references.
 */
public class SymbolListAdapter extends BaseAdapter {

    private final Context context;

    private final Editor editor;

    private final List<SmaliSymbol> symbols;

    /**
     * The rows actually listed; getCount, getItem and getView all index into this list, never into
     * symbols.
     */
    private final List<SmaliSymbol> shown = new ArrayList<SmaliSymbol>();

    private final int accentColor;

    private boolean strings = false;

    private String query = null;

    private int currentLine = 0;

    private AlertDialog dialog;

    public SymbolListAdapter(Context context, Editor editor, List<SmaliSymbol> symbols) {
        this.context = context;
        this.editor = editor;
        this.symbols = symbols;
        // The theme is read once here, so a theme change needs a new adapter.
        accentColor = AppPrefs.lightTheme ? ColorUtils.getColor(context, R.color.accent_material_light) : ColorUtils.getColor(context, R.color.accent_material);
        filter(null);
    }

    /**
     * Keeps the symbols of the current mode whose name contains text, ignoring case; empty or null
     * text keeps them all.
     */
    public void filter(String text) {
        // The stored query is already trimmed and lowercased, e.g. "  Foo " becomes "foo", so
        // toggleStrings can pass it back in unchanged.
        query = (text == null || text.trim().isEmpty()) ? null : text.trim().toLowerCase();
        shown.clear();
        for (SmaliSymbol symbol : symbols) {
            // A symbol passes only when its kind-3 status matches the mode and the query, if there
            // is one, is a substring of its lowercased name.
            if ((symbol.getKind() == 3) == strings
                    && (query == null || symbol.getName().toLowerCase().contains(query))) {
                shown.add(symbol);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Switches between members and const-strings, keeping the filter. True when strings are shown.
     */
    public boolean toggleStrings() {
        strings = !strings;
        filter(query);
        return strings;
    }

    /**
     * line is 1-based.
     */
    public void setCurrentLine(int line) {
        currentLine = line;
    }

    /**
     * The row of the last symbol at or above the current line, or -1 when there is none.
     */
    public int getSelectedPosition() {
        int position = -1;
        for (int i = 0; i < shown.size() && shown.get(i).getLine() <= currentLine; i++) {
            position = i;
        }
        return position;
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View reuseableView, ViewGroup container) {
        View v = reuseableView;
        if (v == null) {
            // The checkbox is hidden only when a row is inflated; a reused row was already hidden
            // when it was first inflated.
            v = LayoutInflater.from(context).inflate(R.layout.perm_entry, container, false);
            ((CheckBox) v.findViewById(R.id.permentryCheckBox1)).setVisibility(View.GONE);
        }
        TextView nameView = (TextView) v.findViewById(R.id.permentryTextView1);
        TextView valueView = (TextView) v.findViewById(R.id.permentryTextView2);
        final SmaliSymbol symbol = shown.get(position);
        String name = symbol.getName();
        SpannableString accentSpannable = new SpannableString(name);
        accentSpannable.setSpan(new ForegroundColorSpan(accentColor), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        accentSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Sizes are set on every bind so rows follow AppPrefs.fontSize; the detail line is 2 sp
        // smaller.
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.fontSize);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.fontSize - 2);
        nameView.setText(accentSpannable);
        // Members show their type, const-strings their instruction, each after the line number
        String detail = symbol.getKind() == 3 ? symbol.getOwner() : symbol.getType();
        valueView.setText(symbol.getLine() + (detail == null ? "" : ": " + detail));
        // Listeners are set on every bind because a reused row still holds the ones for the symbol
        // it showed before.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.goToLine(symbol.getLine());
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Messages.copyText(context, referenceOf(symbol));
                return true;
            }
        });
        return v;
    }

    /**
     * "Lpkg/Cls;->name:Type" or "Lpkg/Cls;->name(Params)Ret" for smali members, the instruction
     * for a const-string, the name alone otherwise.
     */
    private static String referenceOf(SmaliSymbol symbol) {
        if (symbol.getKind() == 3) {
            return symbol.getOwner();
        }
        if (symbol.isFromJava() || symbol.getOwner() == null || symbol.getKind() == 0) {
            return symbol.getName();
        }
        // A field's type text may go on with its initial value
        String type = symbol.getType().trim().split("\\s+")[0];
        // The owner is joined straight to the name, so for the documented form it ends in "->".
        // Only kind 1 gets the colon, e.g. "Lpkg/Cls;->" + "count" + ":" + "I", while other kinds
        // append the type as it is, e.g. "run" + "()V".
        return symbol.getOwner() + symbol.getName() + (symbol.getKind() == 1 ? ":" : "") + type;
    }
}

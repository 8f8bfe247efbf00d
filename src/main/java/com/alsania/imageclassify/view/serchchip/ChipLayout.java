package com.alsania.imageclassify.view.serchchip;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alsania.imageclassify.R;

/**
 * 标签输入框
 * The labels picked so far sit as chips in rows that wrap, followed by a text input with an
 * autocomplete list; the input is always the last child. Picking a suggestion adds it as a chip,
 * and tapping a chip removes it.
 */
public class ChipLayout extends ViewGroup {

    private AppCompatAutoCompleteTextView etInput;
    private AdapterView.OnItemClickListener onItemClickListener;
    private ChipItemChangeListener chipItemChangeListener;

    /**
     * chip增加、删除的回调，pos为chip的位置
     */
    public interface ChipItemChangeListener {
        void onChipAdded(int pos, String txt);

        void onChipRemoved(int pos, String txt);
    }

    public ChipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        etInput = new AppCompatAutoCompleteTextView(context);
        etInput.setSingleLine(true);
        etInput.setThreshold(1);
        etInput.setHint("搜索标签");
        etInput.setMinWidth((int) (80 * context.getResources().getDisplayMetrics().density));
        etInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String text = String.valueOf(parent.getItemAtPosition(position));
                addChip(text);
                etInput.setText("");
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        // 点击输入栏与点击整个控件相同
        etInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
        addView(etInput, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        etInput.setAdapter(adapter);
    }

    public void addLayoutTextChangedListener(TextWatcher watcher) {
        etInput.addTextChangedListener(watcher);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnChipItemChangeListener(ChipItemChangeListener chipItemChangeListener) {
        this.chipItemChangeListener = chipItemChangeListener;
    }

    /**
     * 输入栏的文字(不含chip)
     */
    public Editable getText() {
        return etInput.getText();
    }

    /**
     * 在输入栏前添加一个chip
     */
    private void addChip(String text) {
        final View chip = LayoutInflater.from(getContext()).inflate(R.layout.item_label_del, this, false);
        ((TextView) chip.findViewById(R.id.tv_label)).setText(text);
        chip.findViewById(R.id.ll_label_item).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeViewAt(indexOfChild(chip));
            }
        });
        int pos = getChildCount() - 1;
        addView(chip, pos);
        if (chipItemChangeListener != null) {
            chipItemChangeListener.onChipAdded(pos, text);
        }
    }

    /**
     * 删除一个chip，MultiSearchView3的退格键也从这里删除
     */
    @Override
    public void removeViewAt(int index) {
        View chip = getChildAt(index);
        super.removeViewAt(index);
        if (chipItemChangeListener != null) {
            chipItemChangeListener.onChipRemoved(index, ((TextView) chip.findViewById(R.id.tv_label)).getText().toString());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean wrap = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int lineHeight = 0;
        int height = 0;
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // 超出一行时换行
            if (wrap && x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                height += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth();
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            width = Math.max(width, x);
        }
        height += lineHeight;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                y += lineHeight;
                x = getPaddingLeft();
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}

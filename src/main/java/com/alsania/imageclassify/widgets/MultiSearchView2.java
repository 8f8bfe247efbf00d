/*
 * A search bar widget built from the multi_search_view_2 layout, with a row of removable label
 * views, an auto-complete input and a tip list. Typing drives EditChangedListener: non-empty text
 * shows the list with the auto-complete adapter and asks the SearchViewListener to refresh its
 * data, while empty text switches to the hint adapter and hides the list. Picking a tip adds it as
 * a label before the row's last child, clears the input and reports a search. The keyboard search
 * action reports the typed text, and both paths go through notifyStartSearching. Backspace on an
 * empty input removes labels from the end of the row.
 */
package com.alsania.imageclassify.widgets;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.common.ExtraKey;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于AutoCompleteTextView
 * 实现上面lable栏添加删除标签，中间输入栏自动匹配，下面自动建议栏提示
 */
public class MultiSearchView2 extends LinearLayout implements View.OnClickListener {

    private Context mContext;                                           //上下文
    private String TAG = "MultiSearchView2";
    private LinearLayout llLabelsLayout;                                //最上面一栏标签栏
    private ListView lvTips;                                            //中间建议栏listView
    private ImageView ivBack;                                           //返回键
    private ImageView ivDelete;
    private AppCompatAutoCompleteTextView etInput;                      //自动匹配输入栏
    private List<String> label59List = new ArrayList<>();               //59类标签列表
    private LinearLayout llLabelItem;
    private TextView tvLabel;
    private ArrayAdapter<String> mHintAdapter;                          //提示adapter
    private ArrayAdapter<String> mAutoCompleteAdapter;                  //建议adapter
    private ArrayAdapter<String> hintAdapter;

    private SearchViewListener mListener;                               //回调监听
    private boolean isEditEmpty = false;                                //判断输入栏是否为空

    public interface SearchViewListener {
        void onRefreshAutoComplete(String text);                        //刷新建议栏数据

        void onSearch(String text);                                     //搜索/完成
    }

    public void setSearchViewListener(SearchViewListener listener) {
        this.mListener = listener;
    }

    /**
     * Inflates the layout into this view itself, so the findViewById calls in initViews search
     * this view's own children and must run after the inflate.
     */
    public MultiSearchView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater.from(context).inflate(R.layout.multi_search_view_2, this);
        initViews();
    }

    private void initViews() {
        etInput = (AppCompatAutoCompleteTextView) findViewById(R.id.search_et_input);

        //返回、完成键
        ivBack = (ImageView) findViewById(R.id.iv_back);

        // 最上侧label列表
        llLabelsLayout = (LinearLayout) findViewById(R.id.ll_labels_layout);
        // Tapping anywhere on the label row moves focus to the input, so the user can keep typing
        // after the labels.
        llLabelsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                etInput.setFocusable(true);
                etInput.setFocusableInTouchMode(true);
                etInput.requestFocus();
            }
        });

        //中间提示列表
        lvTips = (ListView) findViewById(R.id.search_lv_tips);

        //提示栏点击事件
        lvTips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The chosen text is read from whichever adapter the list holds at the moment of
                // the tap, hint or auto-complete.
                String text = lvTips.getAdapter().getItem(i).toString();
                Log.e(TAG, "lvTips.setOnItemClickListener,text:" + text);
                if (lvTips.getAdapter().getCount() > i) {
                    addLabels(lvTips.getAdapter().getItem(i).toString());
                }
                // Clearing the input fires onTextChanged with empty text, which swaps the list
                // back to the hint adapter and hides it before the search is reported.
                etInput.setText("");
                lvTips.setVisibility(GONE);
                //通知监听器
                notifyStartSearching(text);
            }
        });

        //返回、完成按钮点击事件
        ivBack.setOnClickListener(this);

        //默认提示adapter
        hintAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, ExtraKey.categoryLabel59Strs);

        //输入变化监听
        etInput.addTextChangedListener(new EditChangedListener());
        //输入栏点击事件
        etInput.setOnClickListener(this);
        //键盘点击搜索事件
        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the search action starts a search, using the raw typed text. Returning true
                // consumes every editor action, including ones that do nothing here.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    lvTips.setVisibility(GONE);
                    notifyStartSearching(etInput.getText().toString());
                }
                return true;
            }
        });


    }


    /**
     * Keeps the tip list in step with the input: which adapter it shows and whether it is visible.
     */
    private class EditChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            Log.e(TAG, "EditChangedListener-beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            Log.e(TAG, "onTextChanged,charSequence:" + charSequence);
            if (!"".equals(charSequence.toString())) {
                lvTips.setVisibility(VISIBLE);
                // The adapter is swapped only when it differs, so further typing keeps the same
                // adapter instance and the host updates its contents through
                // onRefreshAutoComplete.
                if (mAutoCompleteAdapter != null && lvTips.getAdapter() != mAutoCompleteAdapter) {
                    lvTips.setAdapter(mAutoCompleteAdapter);
                }
                //更新autoCompleteData的回调
                if (mListener != null) {
                    mListener.onRefreshAutoComplete(charSequence + "");
                }
                Log.e(TAG, "onTextChanged,if:");
            } else {
                //使用hint的adapter
                if (mHintAdapter != null) {
                    lvTips.setAdapter(mHintAdapter);
                }
                Log.e(TAG, "onTextChanged,else:");
                lvTips.setVisibility(GONE);
            }
        }


        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    //添加标签
    private void addLabels(String labelStr) {
        // Inserting at childCount - 1 keeps the row's last child last. With one label and that
        // child present, the new label goes to index 1 and the last child moves to index 2.
        llLabelsLayout.addView(initLabelsItemView(labelStr), llLabelsLayout.getChildCount() - 1);
    }

    //实例化标签列表元素布局
    private View initLabelsItemView(String labelStr) {
        // Inflated with no parent so addLabels can attach it. llLabelItem and tvLabel are
        // overwritten on each call, so they hold only the newest label's views.
        final View labelItemView = LayoutInflater.from(mContext).inflate(R.layout.item_label_del, null);

        llLabelItem = (LinearLayout) labelItemView.findViewById(R.id.ll_label_item);
        tvLabel = (TextView) labelItemView.findViewById(R.id.tv_label);
        //点击删除标签
        llLabelItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener captures its own item view, so a tap removes exactly that label no
                // matter how many were added later.
                llLabelsLayout.removeView(labelItemView);
            }
        });
        tvLabel.setText(labelStr);
        return labelItemView;
    }

    //通知点击事件
    private void notifyStartSearching(String text) {
        // The listener runs before the keyboard is hidden; with no listener only the keyboard
        // changes.
        if (mListener != null) {
            mListener.onSearch(text);
        }
        InputMethodManager manager = ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
        // 关闭软键盘
        manager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    //设置tipsHintAdapter
    public void setTipsHintAdapter(ArrayAdapter<String> adapter) {
        this.mHintAdapter = adapter;
        // A hint adapter never replaces one already shown. If the list has an adapter, this one is
        // installed the next time the input becomes empty.
        if (lvTips.getAdapter() == null) {
            lvTips.setAdapter(mHintAdapter);
        }
    }

    //设置AutoCompleteAdapter
    public void setAutoCompleteAdapter(ArrayAdapter<String> adapter) {
        // Stored only; the list switches to it on the next non-empty text change.
        this.mAutoCompleteAdapter = adapter;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                ((Activity) mContext).finish();
                break;
            case R.id.search_et_input:
                lvTips.setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Backspace removes the label just before the row's last child only when the input was
        // empty at the previous key and is still empty, and the row has more than one child. With
        // 3 children, index 1 is removed and the key is consumed.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_DEL
                && isEditEmpty
                && etInput.getText().toString().length() <= 0
                && llLabelsLayout.getChildCount() > 1) {
            llLabelsLayout.removeViewAt(llLabelsLayout.getChildCount() - 2);
        } else {
            if (etInput.getText().toString().length() <= 0) {
                // Read before super handles the key, so it reflects the text as it was when this
                // key arrived, which the next backspace then checks.
                isEditEmpty = true;
            } else {
                isEditEmpty = false;
            }
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}

/*
 * A search bar widget built from the multi_search_view_3 layout, in which a ChipLayout serves as
 * the input above a tip list. Text changes reported by the ChipLayout drive EditChangedListener.
 * Non-empty text shows the list with the auto-complete adapter and asks the SearchViewListener to
 * refresh its data, and empty text returns to the hint adapter and hides the list. Picking a tip
 * gives the ChipLayout the hint adapter, hides the list and reports the text through
 * notifyStartSearching. Backspace on an empty input removes the ChipLayout child before its last
 * one, and the item, focus and chip listeners only log.
 */
package com.alsania.imageclassify.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.view.serchchip.ChipLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 实现上面lable栏添加删除标签，中间输入栏自动匹配，下面自动建议栏提示
 */
public class MultiSearchView3 extends LinearLayout implements View.OnClickListener {

    private Context mContext;                                           //上下文
    private String TAG = "MultiSearchView3";
    private ListView lvTips;                                            //中间建议栏listView
    private ImageView ivSearchBack;                                           //返回键
    private ChipLayout etInput;
    private ArrayAdapter<String> mHintAdapter;                          //提示adapter
    private ArrayAdapter<String> mAutoCompleteAdapter;                  //建议adapter
    private ArrayAdapter<String> hintAdapter;
    private List<String> label59List = new ArrayList<>();               //59类标签列表
    private ImageView ivDelete;
    private SearchViewListener mListener;                               //回调监听
    private boolean isEditEmpty = false;                                //判断输入栏是否为空

    //暂时未使用
    private LinearLayout llLabelsLayout;                                //最上面一栏标签栏
    private LinearLayout llLabelItem;
    private TextView tvLabel;


    public interface SearchViewListener {
        void onRefreshAutoComplete(String text);                        //刷新建议栏数据

        void onSearch(String text);                                     //搜索/完成
    }

    public void setSearchViewListener(SearchViewListener listener) {
        this.mListener = listener;
    }

    /**
     * Inflation must come before initViews, since every view it looks up lives in the inflated
     * layout.
     */
    public MultiSearchView3(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater.from(context).inflate(R.layout.multi_search_view_3, this);
        initViews();
    }

    private void initViews() {
        etInput = (ChipLayout) findViewById(R.id.search_et_input);

        //返回、完成键
        ivSearchBack = (ImageView) findViewById(R.id.iv_search_back);

        //中间提示列表
        lvTips = (ListView) findViewById(R.id.search_lv_tips);

        //提示栏点击事件
        lvTips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The text comes from whichever adapter the list holds at the moment of the tap.
                String text = lvTips.getAdapter().getItem(i).toString();
                Log.e(TAG, "lvTips.setOnItemClickListener,text:" + text);
                // The ChipLayout receives mHintAdapter here, which stays null until
                // setTipsHintAdapter has been called. The input text is not cleared on this path.
                etInput.setAdapter(mHintAdapter);
                lvTips.setVisibility(GONE);
                //通知监听器
                notifyStartSearching(text);
            }
        });

        //返回按钮点击事件
        ivSearchBack.setOnClickListener(this);

        //默认提示adapter
        hintAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, ExtraKey.categoryLabel59Strs);

        //输入栏点击事件
        etInput.setOnClickListener(this);
        //输入变化监听
        etInput.addLayoutTextChangedListener(new EditChangedListener());

        // This listener, the focus listener and the chip listener below only log. Chip add and
        // remove events report position and text but change no state in this view.
        etInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e(TAG, "etInput.setOnItemClickListener:" + etInput.getText().toString());
            }
        });


        etInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                Log.e(TAG, "onFocusChange-hasFocus:" + b);
            }
        });
        //chip增加删除监听
        etInput.setOnChipItemChangeListener(new ChipLayout.ChipItemChangeListener() {
            @Override
            public void onChipAdded(int i, String s) {
                Log.e(TAG, "onChipAdded-txt:" + s + ",pos:" + i);
            }

            @Override
            public void onChipRemoved(int i, String s) {
                Log.e(TAG, "onChipRemoved-txt:" + s + ",pos:" + i);
            }
        });

    }


    /**
     * Non-empty text shows the auto-complete adapter and requests fresh data. Empty text shows the
     * hint adapter and hides the list.
     */
    private class EditChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            Log.e(TAG, "onTextChanged,charSequence:" + charSequence);
            if (!"".equals(charSequence.toString())) {
                lvTips.setVisibility(VISIBLE);
                // Swapping only on change avoids resetting the list on every keystroke. The host
                // updates the adapter's contents through onRefreshAutoComplete.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听退格键,回退删除
        boolean ret = true;
        Log.e(TAG, "chip.getChildCount():" + etInput.getChildCount());
        // Other keys, backspace with text in the input, and backspace with at most one child go
        // to the default handling. isEditEmpty holds whether the input was empty when the previous
        // key reached this method, so only a second backspace on an empty input removes a chip.
        if (keyCode == KeyEvent.KEYCODE_DEL
                && isEditEmpty
                && etInput.getText().toString().length() <= 0
                && etInput.getChildCount() > 1) {
            Log.e(TAG, "chip.getChildCount()-2:" + (etInput.getChildCount() - 2));
            // Removes the chip just before the input, the last child, and consumes the key. With
            // 3 children, index 1 is removed.
            etInput.removeViewAt(etInput.getChildCount() - 2);
        } else {
            //输入栏监听是否为空
            if (etInput.getText().toString().length() <= 0) {
                // Recorded before super handles the key, so it reflects the text as it was when
                // this key arrived.
                isEditEmpty = true;
            } else {
                isEditEmpty = false;
            }
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    //添加标签
    private void addLabels(String labelStr) {
        // Inserting at childCount - 1 keeps the layout's last child last. With one child present,
        // the new label goes to index 0.
        llLabelsLayout.addView(initLabelsItemView(labelStr), llLabelsLayout.getChildCount() - 1);
    }

    //实例化标签列表元素布局
    private View initLabelsItemView(String labelStr) {
        // Inflated without a parent so addLabels can attach it. llLabelItem and tvLabel are
        // reassigned on every call and keep only the newest item's views.
        final View labelItemView = LayoutInflater.from(mContext).inflate(R.layout.item_label_del, null);

        llLabelItem = (LinearLayout) labelItemView.findViewById(R.id.ll_label_item);
        tvLabel = (TextView) labelItemView.findViewById(R.id.tv_label);
        //点击删除标签
        llLabelItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each item's listener removes the item view it was created with, so taps on older
                // labels still remove the right one.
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
        // Only fills a list that has no adapter yet. Otherwise the hint adapter is used the next
        // time the text becomes empty.
        if (lvTips.getAdapter() == null) {
            lvTips.setAdapter(mHintAdapter);
        }
    }

    //设置AutoCompleteAdapter
    public void setAutoCompleteAdapter(ArrayAdapter<String> adapter) {
        // Takes effect on the next non-empty text change, when EditChangedListener swaps it into
        // the list.
        this.mAutoCompleteAdapter = adapter;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the input reopens the tip list with whatever adapter it currently holds.
            case R.id.search_et_input:
                lvTips.setVisibility(VISIBLE);
                break;
            case R.id.iv_search_back:
                ((Activity) mContext).finish();
                break;
            default:
        }
    }


}

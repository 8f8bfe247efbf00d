/*
 * Lets the user type a label, suggests up to hintSize matching labels from
 * ExtraKey.categoryLabel59Strs, and on search shows the images of the matching local files in a
 * grid. onCreate runs initData before initViews, because initViews hands the search view the
 * adapters that initData creates. The search view then calls back here. onRefreshAutoComplete
 * refills the shared suggestion list in place and notifies its adapter. onSearch queries
 * LocalImageHelper and binds the resulting LocalFile list to the grid through a new
 * MyLabelAdapter.
 */
package com.alsania.imageclassify.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.utils.MyStringUtils;
import com.alsania.imageclassify.widgets.MultiSearchView2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiLabelSearchActivity2 extends BaseActivity implements MultiSearchView2.SearchViewListener{

    private String TAG = "MultiLabelSearchActivy2";
    private MultiSearchView2 multiSearchView;

    private List<String> autoCompleteData;
    private List<String> hintData;
    private static int  DEFAULT_HINT_SIZE = 4;
    /**
     * Static, so a setHintSize call changes the suggestion cap for every instance created
     * afterwards.
     */
    private static int hintSize= DEFAULT_HINT_SIZE;

    private ArrayAdapter<String> autoCompleteAdapter;

    private LocalImageHelper helper ;

    private GridView gridView;
    private List<LocalFile> searchLabelResultList;
    private ArrayAdapter<String> hintAdapter;

    private MyLabelAdapter myLabelAdapter;

    /**
     * Mutable copy of the label array, scanned in order when matching typed text.
     */
    private List<String> categoryLabel59List = new ArrayList<>( Arrays.asList(ExtraKey.categoryLabel59Strs) );
    /**
     * Collects the media ID of each result file, appended to on every search.
     */
    private List<Integer> imgIdList = new ArrayList<>();

    public static void setHintSize(int hintSize) {
        MultiLabelSearchActivity2.hintSize = hintSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_label_search_2);
        // Must precede initViews, which passes hintAdapter and autoCompleteAdapter to the search
        // view; reversing the order would pass null adapters.
        initData();
        initViews();
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.grid_view);
        multiSearchView = (MultiSearchView2) findViewById(R.id.main_search_layout);
        multiSearchView.setSearchViewListener(this);
        multiSearchView.setTipsHintAdapter(hintAdapter);
        multiSearchView.setAutoCompleteAdapter(autoCompleteAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(MultiLabelSearchActivity2.this,""+position,Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initData() {
        getDbData();
        getHintData();
        // 初始的没有文本输入
        getAutoCompleteData(null);

    }

    private void getDbData() {
        helper = LocalImageHelper.getInstance();
    }



    /**
     * 获取热搜版数据
     */
    private void getHintData() {
        hintData = new ArrayList<>(hintSize);
        // Backed by the full label array, so the hint list shows every label and is not capped by
        // hintSize.
        hintAdapter = new ArrayAdapter<String>(MultiLabelSearchActivity2.this, android.R.layout.simple_list_item_1, ExtraKey.categoryLabel59Strs);
        Log.e(TAG,"getHintData==");
    }

    /**
     * 获取自动补全数据
     */
    private void getAutoCompleteData(String text) {
        Log.e(TAG,"getAutoCompleteData,text:"+text);
        // The first call, made with null text, only creates an empty list, so text.trim() is never
        // reached with null; later calls clear and refill the list.
        if (autoCompleteData == null) {
            autoCompleteData = new ArrayList<>(hintSize);
        } else {
            // 清楚之前的数据
            autoCompleteData.clear();
            // Stops at whichever comes first, the end of the labels or hintSize matches. For
            // example, with hintSize 4 and text " cat ", the loop keeps the first four labels
            // containing "cat".
            for(int i = 0,count=0;i<categoryLabel59List.size()&&count<hintSize;i++){
                if(categoryLabel59List.get(i).contains(text.trim())){
                    autoCompleteData.add(categoryLabel59List.get(i));
                    count++;
                }
            }
        }
        // One adapter, handed to the search view once, shows the list as it changes.
        if (autoCompleteAdapter == null) {
            // ArrayAdapter holds this exact list object, so the list must be cleared and refilled
            // in place; assigning a new list to autoCompleteData would leave the adapter showing
            // the old one.
            autoCompleteAdapter = new ArrayAdapter<String>(MultiLabelSearchActivity2.this, android.R.layout.simple_list_item_1, autoCompleteData);
        } else {
            autoCompleteAdapter.notifyDataSetChanged();
        }
    }



    /**
     * 获取结果数据
     */
    private void getResultData(String text) {
        searchLabelResultList = helper.queryLabelFrom59(text);
        for(LocalFile file:searchLabelResultList){
            int id = file.getMediaID();
            imgIdList.add(id);
        }
        Log.e(TAG, "getResultData,text:" + text+ ",searchLabelResultList:"+searchLabelResultList);
        // A non-empty result gets a fresh adapter. An empty one only shows a toast, leaving
        // whatever adapter the grid already had.
        if(searchLabelResultList.size()>0){
            gridView.setVisibility(View.VISIBLE);
            myLabelAdapter = new MyLabelAdapter(this, searchLabelResultList);
            gridView.setAdapter(myLabelAdapter);
            myLabelAdapter.notifyDataSetChanged();
        }else{
            MyStringUtils.showToast(this,"没有该标签的图片,请重新搜索");
        }
    }


    /**
     * 更新自动补全
     */
    @Override
    public void onRefreshAutoComplete(String text) {
        Log.e(TAG,"onRefreshAutoComplete,text:"+text);
        getAutoCompleteData(text);
    }

    /**
     * 搜索
     */
    @Override
    public void onSearch(String text) {
        Log.e(TAG,"onSearch,text:"+text);
        getResultData(text);
        // The grid is made visible even when the query found nothing.
        gridView.setVisibility(View.VISIBLE);
        // 第一次获取结果 还未配置适配器
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(myLabelAdapter);
        } else {
            // 更新数据 刷新适配器
            myLabelAdapter.notifyDataSetChanged();
        }
    }



    /**
     * Grid adapter over a LocalFile list, with one ImageView per cell. getItem and getItemId
     * return null and 0, so callers can identify a cell only by its position, as the grid's click
     * toast does.
     */
    private class MyLabelAdapter extends BaseAdapter {
        private Context context;
        private List<LocalFile> searchLabelResultList;
        private LocalFile localFile;
        private MultiLabelSearchActivity2 activity;
        private WeakReference<MultiLabelSearchActivity2> weakReference;

        public MyLabelAdapter(Context context, List<LocalFile> searchLabelResultList) {
            this.context = context;
            this.searchLabelResultList = searchLabelResultList;
            // The cast requires the context to be a MultiLabelSearchActivity2, and the only caller
            // passes this.
            weakReference = new WeakReference<MultiLabelSearchActivity2>((MultiLabelSearchActivity2)context);
        }

        @Override
        public int getCount() {
            return searchLabelResultList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            // Inflates a cell only when there is no recycled view, and caches its ImageView in the
            // view's tag so recycled cells skip findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.grid_list_item, null);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Stored in a field, so the field always holds the file most recently bound, not the
            // one for any particular cell.
            localFile = searchLabelResultList.get(position);
            // Glide shows detailpic_no while loading and the error drawable on failure, first
            // displaying a thumbnail at half size. DiskCacheStrategy.SOURCE caches the source data
            // on disk.
            Glide.with(context).load(localFile.getOriginalUri()).placeholder(R.drawable.detailpic_no).diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.error).thumbnail(0.5f).into(viewHolder.imageView);
            activity = weakReference.get();
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            return convertView;
        }

        private class ViewHolder {
            ImageView imageView;
        }
    }

}

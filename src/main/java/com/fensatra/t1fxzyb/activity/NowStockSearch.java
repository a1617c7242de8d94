/*
 * Collects the search criteria for the stock list, namely the goods name, warehouse and tray, and
 * opens NowStockList with them as extras once the 库存状况表 permission is confirmed. The warehouse and
 * tray pickers open EDchoiceActivility with different callno values, the goods picker opens
 * GoodsManage in choice mode, and onActivityResultReceived sends each result to its field by
 * callno. A scanned code is looked up through queryLoader to fill in the goods name. stockId and
 * trayId are shared by the pickers, the reset button and the search intent.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.api.LoaderFactory;
import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.ConfigLoader;
import app.util.DialogUtils;

import loader.DataCallback;
import loader.DataLoader;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NowStockSearch extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate and used only by setScannedText.
     */
    private DataLoader queryLoader;

    private TextView stockText;      // 仓库
    private EditText goodsNameEdit;  // 商品名称
    private TextView trayNameText;
    private int stockId;
    /**
     * 0 means no tray has been picked; reset and a warehouse change both set it back to 0.
     */
    private int trayId;

    private void initViews() {

        stockText = (TextView) findViewById(R.id.stocktext);
        goodsNameEdit = (EditText) findViewById(R.id.goodsname);
        trayNameText = findViewById(R.id.tray_name);

        stockText.setOnClickListener(this);
        findViewById(R.id.search).setOnClickListener(this);
        findViewById(R.id.reset).setOnClickListener(this);
        findViewById(R.id.imageView).setOnClickListener(this);

        //货位选择
        trayNameText.setOnClickListener(this);

        // In non-local builds the whole tray row is hidden, so the tray picker cannot be opened.
        if(!BuildFlags.isLocal()) {
            View trayParent = (View) trayNameText.getParent();
            trayParent.setVisibility(View.GONE);
        }
    }

    /**
     * Shows only the refusal toast; the caller decides separately whether to navigate.
     */
    private void checkStockPermission(ConfigLoader.PermissionMap permissionMap) {

        if (!AppUtils.toBoolean(permissionMap.get("库存状况表"))) {
            DialogUtils.showToastRes(this, R.string.author_forbidden);
        }
    }

    @Override
    public void onClick(View v){
        int id=v.getId();
        if(id==R.id.reset) {   // 重置
            // The placeholder text is removed again when the search intent is built, so it is
            // never sent as a name.
            stockText.setText("请选择"); // 清空仓库
            goodsNameEdit.setText(""); // 清空商品名称输入框
            stockId=0; // 重置仓库ID
            trayId=0;
            trayNameText.setText(""); // 清空货位
        }else if(id==R.id.imageView) { // 选择商品
            Intent intent=new Intent(this,GoodsManage.class);
            intent.putExtra("choiceMode",true);
            launchForResult(intent,0);
        }else if(id==R.id.stocktext) { // 选择仓库
            Intent intent=new Intent(this,EDchoiceActivility.class);
            intent.putExtra("callno",62); // 设置选择回调标识（仓库类型）
            intent.putExtra("title","仓库选择列表"); // 设置界面标题
            launchForResult(intent,0); // 启动仓库选择页面
        }else if (id==R.id.tray_name){
            Intent intent=new Intent(this,EDchoiceActivility.class);
            intent.putExtra("callno",113);
            intent.putExtra("title","货位选择列表");
            // Scopes the tray choices to the warehouse picked so far.
            intent.putExtra("stockid",stockId);
            intent.putExtra("isStop",0);
            intent.putExtra("goodsid",0);
            launchForResult(intent,0);
        }else if(id==R.id.search) { // 查询按钮点击事件
            Intent intent=new Intent(this,NowStockList.class); // 创建跳转到列表页的意图
            Bundle b=new Bundle(); // 创建参数包
            b.putString("title","实时库存列表"); // 传递标题
            b.putString("goodsname",goodsNameEdit.getText().toString()); // 传递搜索的商品名称
            b.putString("stockname",stockText.getText().toString().replace("请选择","")); // 传递仓库名称
            b.putInt("stockid",stockId); // 传递仓库ID
            b.putInt("trayID",trayId);
            b.putString("trayName",trayNameText.getText().toString().replace("请选择",""));
            intent.putExtras(b); // 将参数包加入intent
            // 加载权限配置，检查库存状况表权限，有权限时跳转到实时库存列表页
            new ConfigLoader(this, "ordergoods").loadWithCallback(permissionMap -> {
                checkStockPermission(permissionMap);
                if (AppUtils.toBoolean(permissionMap.get("库存状况表"))) {
                    startActivity(intent); // 跳转到实时库存列表页
                }
            });
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        titleText="实时库存查询";
        titleClickable=false;
        showMoreButton=false;
        queryLoader= LoaderFactory.createLoader(this,1);
        initViews();
    }
    @Override
    protected void onActivityResultReceived(int requestCode,int callno,Intent data){
        super.onActivityResultReceived(requestCode,callno,data);
        if(data!=null&&data.getExtras()!=null){
            String txt;
            Bundle b=data.getExtras();
            if(callno==12){ // 根据不同回调更新对应控件
                txt=b.getString("goodsname");
                goodsNameEdit.setText(txt);
            }else if (callno==113){
                txt=data.getStringExtra("货位名称");
                trayNameText.setText(txt);
                trayId=AppUtils.toInt(data.getStringExtra("货位ID"));
            }else{
                txt=b.getString("名称");
                stockText.setText(txt);
                stockId=AppUtils.toInt(b.getString("仓库ID"));
                trayNameText.setText("");
                trayId=0;
            }
        }
    }
    @Override
    protected void setScannedText(String decoded){
        DataCallback callback=new DataCallback(){
            @Override
            public void onSuccess(List<Map<String, String>> data,String[] header,boolean fromCache){
                if(!fromCache) {
                    Map<String, String> rowData=data.get(0);
                    goodsNameEdit.setText(rowData.get("商品名称"));
                }
            }
            @Override
            public void onFailure(String msg,Exception e){
                DialogUtils.showToast(NowStockSearch.this,msg);
            }
        };
        List<Object> args = new ArrayList<>();
        args.add(12);
        args.add(0);
        args.add(0);
        args.add(0);
        args.add(decoded);
        args.add(BaseApplication.getUserID());
        queryLoader.load(callback,args);
    }
    @Override
    protected void setupLayout(){
        setContentView(R.layout.nowstocklayout);
    }
    @Override
    protected void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
    }
}

/*
 * Shows the signed-in user's avatar, name and phone or email, opens the profile, contract and
 * version screens, and lets the user replace the avatar. Changing the avatar is a chain of
 * activity results started on the host activity. The pick dialog starts the camera (request 1) or
 * the gallery (request 2). onActivityResult sends either image to the crop screen through
 * startPhotoZoom (request 3), and the cropped file is then decoded, Base64-encoded and uploaded
 * through MyInfoModel. The bitmap field holds the decoded image until the upload's event reaches
 * handleMsgEvent, which only then shows it. User data is read fresh from MainActivity.getCurrentUser()
 * each time it is needed.
 */
package com.obbetia.ApartmentLock.main.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseFragment;
import com.obbetia.ApartmentLock.base.Configure;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.http.ApiManager;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.contract.MyContractActivity;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.ImageUtil;
import com.obbetia.ApartmentLock.widget.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MyFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Suffix that MyInfoModel appends to every event type it posts, so handleMsgEvent reacts only
     * to "/user/head" events from this fragment's own model, e.g. "/user/headMyFragment"; it is
     * public and not final, so reassigning it changes which events match.
     */
    public static String FRAGMENT_TAG = MyFragment.class.getSimpleName();
    private RelativeLayout rl_my_info,rl_my_contract,rl_my_about;
    private TextView username,userphone;
    private MyInfoModel myInfoModel;
    private CircleImageView head;
    /**
     * Cropped avatar decoded in onActivityResult; it is kept until the upload's success event
     * arrives so handleMsgEvent can display it.
     */
    private Bitmap bitmap;
    private Dialog portraitlDialog;//修改头像弹窗
    /**
     * Crop target and crop output file; onActivityResult resets it at the start of every result,
     * before any branch reads it.
     */
    private File file;
    public static MyFragment newInstance() {
        MyFragment fragment = new MyFragment();
        return fragment;
    }


    @Override
    protected View initLayout(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent, so layout params on the XML root element are not applied.
        View rootView = inflater.inflate(R.layout.fragment_my, null);
        return rootView;
    }
    @Override
    protected void initView(){
        rl_my_info=(RelativeLayout)mRootView.findViewById(R.id.rl_my_info);
        rl_my_contract=(RelativeLayout)mRootView.findViewById(R.id.rl_my_contract);
        head=(CircleImageView)mRootView.findViewById(R.id.head);

        head.setOnClickListener(this);
        rl_my_info.setOnClickListener(this);
        rl_my_contract.setOnClickListener(this);
        username=(TextView)mRootView.findViewById(R.id.username);
        userphone=(TextView)mRootView.findViewById(R.id.userphone);
        rl_my_about=(RelativeLayout)mRootView.findViewById(R.id.rl_my_about);
        rl_my_about.setOnClickListener(this);

    }

    @Override
    protected void initData(){

        // The model posts its results with FRAGMENT_TAG appended, which ties them to this
        // fragment.
        myInfoModel=new MyInfoModel(FRAGMENT_TAG);
        //加载用户头像
        RequestOptions options = new RequestOptions()
                .placeholder(R.mipmap.ic_logos)//设置加载中的图片
                .error(R.mipmap.ic_logos);//设置异常时的图片
        // Without a user or a stored head path, Glide is never called and head keeps whatever it
        // already shows.
        if (MainActivity.getCurrentUser()!=null){
            if (MainActivity.getCurrentUser().getHeadUrlLarge()!=null){
                // The URL is BASE_URLhead, a slash, then the stored path, so a path of a.jpg gives
                // BASE_URLhead + "/a.jpg"; the same icon is shown while loading and on failure.
                Glide.with(getActivity())
                        .load(ApiManager.BASE_URLhead+"/"+MainActivity.getCurrentUser().getHeadUrlLarge())
                        .apply(options)
                        .into(head);
                Log.e("Myfragment","url ="+ApiManager.BASE_URLhead+"/"+MainActivity.getCurrentUser().getHeadUrlLarge());
            }
        }

    }

    @Override
    public void onResume(){
        // Runs on every resume so that edits made in the profile screens show on return. For zh-CN
        // the name falls back to the phone and the second line shows the phone; for any other
        // language both use the email instead. A null value leaves the previous text in place.
        if (MainActivity.getCurrentUser()!=null){
            if(Configure.getAppLanguageStr().equals("zh-CN")){
                if (MainActivity.getCurrentUser().getName()!=null){
                    username.setText(MainActivity.getCurrentUser().getName());
                }else if (MainActivity.getCurrentUser().getPhone()!=null)
                    username.setText(MainActivity.getCurrentUser().getPhone());
                if (MainActivity.getCurrentUser().getPhone()!=null){
                    userphone.setText(MainActivity.getCurrentUser().getPhone());
                }
            }else{
                if (MainActivity.getCurrentUser().getName()!=null){
                    username.setText(MainActivity.getCurrentUser().getName());
                }else if (MainActivity.getCurrentUser().getEmail()!=null)
                    username.setText(MainActivity.getCurrentUser().getEmail());
                if (MainActivity.getCurrentUser().getEmail()!=null){
                    userphone.setText(MainActivity.getCurrentUser().getEmail());
                    Log.d("myfragment",""+MainActivity.getCurrentUser().getEmail());
                }

            }
        }


        super.onResume();
    }
    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // Matches only the exact type "/user/head" + FRAGMENT_TAG, which changeHead posts after a
        // response; bitmap is the image that was uploaded, set in onActivityResult before
        // changeHead was called.
        if (baseMsgEvent.getMessageType().equals(Constant.HEAD+FRAGMENT_TAG)){
            head.setImageBitmap(bitmap);
            Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // intent stays null in the head case, which opens a dialog instead of a screen.
        switch (v.getId()) {
            case R.id.head://修改头像
                showPickDialog();
                break;
            case R.id.rl_my_info://个人信息
                intent = new Intent(mActivity, MyInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_my_contract://合同列表
                intent = new Intent(mActivity, MyContractActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_my_about://版本信息
                intent = new Intent(mActivity, MyVersionActivity.class);
                startActivity(intent);
                break;
        }
    }
    private void showPickDialog() {
        // A new dialog is built on each tap and stored in portraitlDialog so that the button
        // listeners can dismiss it.
        portraitlDialog = new Dialog(getActivity(), R.style.DialogStyle);
        portraitlDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        portraitlDialog.setContentView(R.layout.activity_image_way_select);


        View btn_takePhoto = portraitlDialog
                .findViewById(R.id.btn_take_photo);
        btn_takePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //启动相机程序
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//相机
                //设置图片存放路径
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(getActivity(),"com.obbetia.ApartmentLock.FileProvider",
                            new File(Environment.getExternalStorageDirectory(), "temp_repair.jpg")));
                } else {//否则使用Uri.fromFile
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp_repair.jpg")));
                }

                System.out.println("============="+Environment.getExternalStorageDirectory());
                // Started on the host activity with request code 1, so the result is delivered to
                // that activity's onActivityResult.
                getActivity().startActivityForResult(intent,1);
                portraitlDialog.dismiss();
            }
        });
        Button btn_pickPhoto = (Button) portraitlDialog.findViewById(R.id.btn_pick_photo);
        btn_pickPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                // Below API 19 the generic content picker, filtered to images, is used; from 19
                // on, the media store image picker is used. Either returns the chosen image's Uri
                // in data.getData(), which is handled as request 2.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                } else {
                    intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                getActivity().startActivityForResult(intent,2);
                portraitlDialog.dismiss();
            }
        });

        Button btn_cancel = (Button) portraitlDialog.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                portraitlDialog.dismiss();
            }
        });
        // Touches outside the dialog are ignored, so only its buttons or the back key close it.
        portraitlDialog.setCanceledOnTouchOutside(false);
        portraitlDialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set on every result, so requests 2 and 3 both use temp_repair.jpg, as the crop target
        // and as the crop source.
        file = new File(Environment.getExternalStorageDirectory(),"temp_repair.jpg");
        // A cancelled camera, picker or crop ends the flow with nothing changed.
        if (resultCode != Activity.RESULT_CANCELED) {
            // This branch sits outside the data check, so it runs even when the result intent is
            // null and reads the photo from the file given as EXTRA_OUTPUT.
            if (requestCode == 1) {//拍照
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    startPhotoZoom(FileProvider.getUriForFile(getActivity(),"com.obbetia.ApartmentLock.FileProvider",
                            new File(Environment.getExternalStorageDirectory(), "temp_repair.jpg")),file);
                } else {//否则使用Uri.fromFile
                    File fileDir = new File(Environment.getExternalStorageDirectory()+"/temp_repair.jpg");
                    System.out.println("------------------------"+fileDir.getPath());
                    startPhotoZoom(Uri.fromFile(fileDir),fileDir);
                }
            }

            // Gallery and crop results are handled only when the result intent is non-null.
            if (data != null) {
                if (requestCode == 2) {
                    // The picked image is cropped into file, so the crop output overwrites
                    // temp_repair.jpg.
                    startPhotoZoom(data.getData(),file);
                }
                if (requestCode == 3 && file != null) {
                    Uri uriForFile = Uri.fromFile(file);
                    try {
                        // The crop wrote to file through EXTRA_OUTPUT, so the bitmap is decoded
                        // from that file and not from data. A missing file throws
                        // FileNotFoundException, which is only printed, and no upload happens.
                        InputStream in = getActivity().getContentResolver().openInputStream(uriForFile);
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        String s = ImageUtil.bitmapToBase64(bitmap);
                        // The upload runs asynchronously; success comes back as the "/user/head"
                        // event handled in handleMsgEvent.
                        myInfoModel.changeHead(MainActivity.getCurrentUser().getId(),s);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

    }
    public void startPhotoZoom(Uri uri,File file) {
        // Builds an intent for the image crop action; the result returns to the host activity as
        // request 3.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX,aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1.77777777778);
        // The crop output is scaled to 200 by 200 pixels.
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);

        Uri fileProvider = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        // Lets the crop app read a content Uri, such as the FileProvider Uri from the camera
        // branch.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivityForResult(intent, 3);// 剪切
    }



}

/*
 * Builds the app's modal dialogs through static factories that each inflate a layout into a new
 * CustomDialog, wire its buttons, and return it unshown, so the caller must call show(). The
 * camera dialogs load or create a Camera row through EvnotorApp.dbManager and show its picture in
 * the static iv. On save they write the static path back into the row and report to a
 * DialogListener with an empty string. Their pick buttons start an image activity for result with
 * request code 109 on the context cast to Activity. The other dialogs hand text or the clicked
 * view to the caller's listener.
 */
package com.evnotor.camera.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evnotor.camera.R;
import com.evnotor.camera.adapter.DeviceResolutionAdapter;
import com.evnotor.camera.app.EvnotorApp;
import com.evnotor.camera.base.BaseActivity;
import com.evnotor.camera.bean.DeviceFilterLX;
import com.evnotor.camera.db.Camera;
import com.evnotor.camera.util.Util;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.xutils.ex.DbException;

/**
 * Dialog subclass whose two constructors only forward to Dialog; every behaviour lives in the
 * static factories, and each call builds a fresh instance.
 */
public class CustomDialog extends Dialog {
	public CustomDialog(Context context) {
		super(context);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Unread here: the resolution dialog's parameter of the same name shadows it, so that method
	 * only ever sees its argument.
	 */
	private static DeviceFilterLX deviceFilterLX;

	/**
	 * 创建进度对话框
	 *
	 * @param context
	 * @return
	 */
	public static CustomDialog createProgressDialog(Context context, String msg) {
		// Every factory uses the R.style.CustomDialog theme, so window look is set there rather
		// than in code.
		final CustomDialog dialog = new CustomDialog(context,
				R.style.CustomDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with a null root, so the layout's own root size is not applied; the width comes
		// from the window attributes set below.
		View layout = inflater.inflate(R.layout.dialog_progress, null);
		dialog.setContentView(layout);
		((TextView) layout.findViewById(R.id.txtMsg)).setText("" + msg);
		// Width is screen width minus a margin on each side, e.g. SCREENWIDTH 1080 with a 20 px
		// margin gives 1040; the int cast below drops any fraction.
		float w = Util.SCREENWIDTH - context.getResources().getDimension(R.dimen.widget_margin) * 2;
		// These edits go into the window's attribute object before the dialog is shown, centring
		// it at the computed width.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) w;
		return dialog;
	}

	/**
	 * 退出对话框
	 *
	 * @param context
	 * @return
	 */
	public static CustomDialog createExitDialog(Context context) {
		final CustomDialog dialog = new CustomDialog(context,
				R.style.CustomDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.dialog_exit, null);
		dialog.setContentView(layout);
		Button btnYes = (Button) layout.findViewById(R.id.btnYes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Yes hands off to BaseActivity.exit and does not dismiss the dialog itself.
				BaseActivity.exit();
			}
		});
		Button btnNo = (Button) layout.findViewById(R.id.btnNo);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		float w = Util.SCREENWIDTH - context.getResources().getDimension(R.dimen.widget_margin) * 2;
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) w;
		return dialog;
	}

	/**
	 * Preview image of the most recently built camera dialog; each camera factory replaces it, so
	 * anything updating the preview after a pick reaches only the latest dialog.
	 */
	public static ImageView iv;

	/**
	 * 编辑details
	 *
	 * @param context
	 * @return
	 */
	public static CustomDialog editCameraDialog(final Context context, int id, final DialogListener addFeedbackListener) {
		// Edits the name and picture of the camera row with this id; if no row matches, findFirst
		// yields null, the next line throws, and the catch below returns a dialog with no content.
		final CustomDialog dialog = new CustomDialog(context,
				R.style.CustomDialog);
		try {
			final Camera camera = EvnotorApp.dbManager.selector(Camera.class).where("id", "=", id).findFirst();
			// Seeds the shared path with the row's current picture, so saving without picking
			// keeps the old one.
			path = camera.getPath();
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.dialog_editcamera, null);
			dialog.setContentView(layout);
			iv = (ImageView) layout.findViewById(R.id.iv);
			// The picture is loaded only when the file exists; otherwise the view keeps whatever
			// the layout gives it.
			if (new File(camera.getPath()).exists()) {
				Glide.with(context).load(camera.getPath()).into(iv);
			}
			Button add_save = (Button) layout.findViewById(R.id.add_save);
			final EditText cameraName = (EditText) layout.findViewById(R.id.ip_camera_name);
			Button choose = (Button) layout.findViewById(R.id.choose);
			choose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the gallery picker on external images; the context must be an Activity
					// or the cast throws when the button is tapped, and the result arrives in that
					// activity under code 109.
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					((Activity)context).startActivityForResult(intent, 109);
				}
			});
			//edit
			cameraName.setText(camera.getName());
			// Save writes the row and notifies the listener but leaves dismissing to the listener.
			add_save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String c_name = cameraName.getText().toString().trim();
					// The name is trimmed first, so input of only spaces counts as empty and shows
					// the toast instead of saving.
					if (!c_name.equals("") && c_name != null) {
						camera.setName(cameraName.getText().toString().trim());
						// The path is read from the static field at click time: the camera's own
						// path, set when the dialog was built, unless a picture was picked since.
						camera.setPath(path);
						try {
							// update rewrites the whole row; on DbException the listener is not
							// called and the dialog stays open.
							EvnotorApp.dbManager.update(camera);
							addFeedbackListener.showDialog("");
						} catch (DbException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(context, R.string.name_not_empty, Toast.LENGTH_SHORT).show();
					}
				}
			});
			Button add_cancel = (Button) layout.findViewById(R.id.add_cancel);
			add_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// Camera dialogs subtract the margin once, making them wider than the two-margin
			// dialogs, e.g. 1060 against 1040 for the numbers above.
			float w = Util.SCREENWIDTH - context.getResources().getDimension(R.dimen.widget_margin);
			dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			dialog.getWindow().getAttributes().width = (int) w;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dialog;
	}

	/**
	 * Picture path shared by all camera dialogs and read by their save handlers at click time; the
	 * edit and default-resolution dialogs set it to the row's path and the add dialog clears it.
	 */
	public static String path = "";

	/**
	 * 创建IP-CAMERA
	 *
	 * @param context
	 * @param addFeedbackListener
	 * @return
	 */

	public static CustomDialog createAddCameraDialog(final Context context, final DialogListener addFeedbackListener) {
		// Creates a new camera row from name, URL, Wi-Fi SSID, password and the picked picture.
		final CustomDialog dialog = new CustomDialog(context,
				R.style.CustomDialog);
		try {
			LayoutInflater inflater = LayoutInflater.from(context);
			final View layout = inflater.inflate(R.layout.dialog_addcamera, null);
			dialog.setContentView(layout);
			iv = (ImageView) layout.findViewById(R.id.iv);
			// Clearing path keeps a picture picked in an earlier dialog from being attached to the
			// new camera.
			path = "";
			if (new File(path).exists()) {
				Glide.with(context).load(path).into(iv);
			}
			Button add_save = (Button) layout.findViewById(R.id.add_save);
			final EditText cameraName = (EditText) layout.findViewById(R.id.ip_camera_name);
			final EditText cameraUrl = (EditText) layout.findViewById(R.id.ip_camera_url);
			final EditText wifiSsid = (EditText) layout.findViewById(R.id.ip_camera_ssid);
			final EditText wifiPassword = (EditText) layout.findViewById(R.id.ip_camera_password);
			Button choose = (Button) layout.findViewById(R.id.choose);
			choose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses GET_CONTENT limited to image types, unlike the edit dialog's MediaStore
					// pick; both reply under code 109.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					((Activity)context).startActivityForResult(intent, 109);
				}
			});
			//save
			add_save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Camera camera = new Camera();
					String c_name = cameraName.getText().toString().trim();
					// The URL is checked before the name: a trimmed URL shorter than five
					// characters is rejected, e.g. "rtsp" (4) fails while "a.b.c" (5) passes.
					if (cameraUrl.getText().toString().trim().length() < 5 || cameraUrl.getText().toString().trim().equals("") || cameraUrl.getText().toString().trim() == null) {
						Toast.makeText(context, "Camera url is invalid", Toast.LENGTH_SHORT).show();
					} else {
						// Only with an acceptable URL is the name checked, so an empty name with a
						// bad URL shows only the URL toast.
						if (!c_name.equals("") && c_name != null) {
							camera.setName(cameraName.getText().toString().trim());
							camera.setPassword(wifiPassword.getText().toString().trim());
							camera.setPath(path);
							camera.setSsid(wifiSsid.getText().toString().trim());
							camera.setUrl(cameraUrl.getText().toString().trim());
							// Every camera created here is stored with is_default set to 1.
							camera.setIs_default(1);
							try {
								// save inserts a new row; only after it succeeds is the dialog
								// dismissed and the listener told, so a DbException leaves the
								// form open.
								EvnotorApp.dbManager.save(camera);
								dialog.dismiss();
								addFeedbackListener.showDialog("");
							} catch (DbException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(context, R.string.name_not_empty, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			Button add_cancel = (Button) layout.findViewById(R.id.add_cancel);
			add_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			float w = Util.SCREENWIDTH - context.getResources().getDimension(R.dimen.widget_margin);
			dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			dialog.getWindow().getAttributes().width = (int) w;
		} catch (Exception e) {
			e.printStackTrace();

		}

		return dialog;
	}

	/**
	 * 创建分辨率
	 *
	 * @param context
	 * @param addFeedbackListener
	 * @param deviceOnline
	 * @param device
	 * @return
	 */
	public static CustomDialog createResolutionDialog(final Context context, int vendorId, final int productId, final DialogListener addFeedbackListener, boolean deviceOnline, DeviceFilterLX deviceFilterLX, UsbDevice device) {
		// Edits the USB camera's picture and, for an online device, its default resolution;
		// offline, the list is the single entry "640*480" at index 0.
		final CustomDialog dialog = new CustomDialog(context,
				R.style.CustomDialog);
		try {
			// Reads the USB camera row, id 2, as the default-resolution dialog does.
			final Camera camera = EvnotorApp.dbManager.selector(Camera.class).where("id", "=", 2).findFirst();
			String mResolution = "640*480";
			int mDefaultR = 0;
			// deviceFilterLX is read only when deviceOnline is true, both here and on save, so
			// offline callers may pass null.
			if (deviceOnline) {
				mResolution = deviceFilterLX.getmResolution();
				mDefaultR = deviceFilterLX.getmDefaultR();
			}

			LayoutInflater inflater = LayoutInflater.from(context);
			final View layout = inflater.inflate(R.layout.dialog_usbdialog, null);
			dialog.setContentView(layout);
			iv = (ImageView) layout.findViewById(R.id.iv);
			// A missing row makes this call throw, and the outer catch returns a partly built
			// dialog.
			Log.i("camera", camera.toString());
			if (new File(camera.getPath()).exists()) {
				Glide.with(context).load(camera.getPath()).into(iv);
			} else {
				// Without a stored picture the bundled usbpic drawable is shown through Glide.
				Glide.with(context).load(R.drawable.usbpic).into(iv);
			}
			TextView textView = (TextView) layout.findViewById(R.id.deviceInfo);
			textView.setText("");
			// The info line stays empty when no device is given.
			if (device != null) {
				try {
					String name = device.getDeviceName();
					// The name starts as the device path; a manufacturer name replaces it, and the
					// product name is tried only if that call throws.
					try {
						name = device.getManufacturerName();
					} catch (Exception e) {
						try {
							name = device.getProductName();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					// %04X pads with zeros: vendor 0x1A2B prints "0x1A2B", 0x5A prints "0x005A".
					textView.setText(String.format("%s: 0x%04X|0x%04X, %d|%d", name, device.getVendorId(), device.getProductId(), device.getDeviceClass(), device.getDeviceSubclass()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Button add_save = (Button) layout.findViewById(R.id.add_save);
			final Spinner mSpinner = (Spinner) layout.findViewById(R.id.spinner1);
			// The resolution string is comma-separated, e.g. "1280*720,640*480" gives two spinner
			// entries, and a stored default index of 1 selects "640*480".
			List<String> mResolutioList = Arrays.asList(mResolution.split(","));
			DeviceResolutionAdapter deviceResolutionAdapter = new DeviceResolutionAdapter(context, mResolutioList);
			mSpinner.setAdapter(deviceResolutionAdapter);
			mSpinner.setSelection(mDefaultR);
			Button choose = (Button) layout.findViewById(R.id.choose);
			choose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						((Activity)context).startActivityForResult(intent, 109);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			add_save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Path is written every time; online, the chosen spinner position becomes
						// the filter row's default index before the camera row is updated, so a
						// failing filter update skips the camera update.
						camera.setPath(path);
						if (deviceOnline) {
							deviceFilterLX.setmDefaultR(mSpinner.getSelectedItemPosition());
							EvnotorApp.dbManager.update(deviceFilterLX);
						}
						EvnotorApp.dbManager.update(camera);
						addFeedbackListener.showDialog("");
					} catch (DbException e) {
						e.printStackTrace();
					}
					// Dismissal happens even after a DbException, unlike the add dialog, which
					// stays open on failure.
					dialog.dismiss();
				}
			});
			Button add_cancel = (Button) layout.findViewById(R.id.add_cancel);
			add_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			float w = Util.SCREENWIDTH - context.getResources().getDimension(R.dimen.widget_margin);
			dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			dialog.getWindow().getAttributes().width = (int) w;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return dialog;
	}

	/**
	 * 创建默认分辨率
	 *
	 * @param context
	 * @param addFeedbackListener
	 * @return
	 */
	public static CustomDialog createDefalutResolutionDialog(final Context context, final DialogListener addFeedbackListener) {
		// Same USB layout as the resolution dialog but for row id 2 with no device data: the
		// spinner shows only "640*480" and only the picture path is saved.
		final CustomDialog dialog = new CustomDialog(context,
				R.style.CustomDialog);
		try {
			final Camera camera = EvnotorApp.dbManager.selector(Camera.class).where("id", "=", 2).findFirst();
			// Seeds path with the stored picture so saving without picking keeps it.
			path = camera.getPath();
			LayoutInflater inflater = LayoutInflater.from(context);
			final View layout = inflater.inflate(R.layout.dialog_usbdialog, null);
			dialog.setContentView(layout);
			context.getSharedPreferences("Resolution", Context.MODE_PRIVATE);
			iv = (ImageView) layout.findViewById(R.id.iv);
			Log.i("camera", camera.toString());
			if (new File(camera.getPath()).exists()) {
				Glide.with(context).load(camera.getPath()).into(iv);
			} else {
				// Here the fallback image is set directly on the view rather than through Glide.
				iv.setImageDrawable(context.getResources().getDrawable(R.drawable.usbpic));
			}
			Button add_save = (Button) layout.findViewById(R.id.add_save);
			final Spinner mSpinner = (Spinner) layout.findViewById(R.id.spinner1);
			List<String> mResolutioList = Arrays.asList("640*480".split(","));
			DeviceResolutionAdapter deviceResolutionAdapter = new DeviceResolutionAdapter(context, mResolutioList);
			mSpinner.setAdapter(deviceResolutionAdapter);
			mSpinner.setSelection(0);
			Button choose = (Button) layout.findViewById(R.id.choose);
			choose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					((Activity)context).startActivityForResult(intent, 109);
				}
			});
			add_save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the path is stored; the spinner choice is not saved anywhere.
					camera.setPath(path);
					try {
						EvnotorApp.dbManager.update(camera);
						addFeedbackListener.showDialog("");
					} catch (DbException e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			});
			Button add_cancel = (Button) layout.findViewById(R.id.add_cancel);
			add_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			float w = Util.SCREENWIDTH - context.getResources().getDimension(R.dimen.widget_margin);
			dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			dialog.getWindow().getAttributes().width = (int) w;
		} catch (Exception e) {
			e.printStackTrace();

		}

		return dialog;
	}


	/**
	 * 分享照片对话框
	 *
	 * @param context
	 * @param addFeedbackListener
	 * @return
	 */
	public static CustomDialog createSharePhotoDialog(final Context context, final android.view.View.OnClickListener addFeedbackListener) {
		// Delete and edit both go to one listener, which must tell them apart by the clicked
		// view's id; neither button dismisses the dialog.
		final CustomDialog dialog = new CustomDialog(context,
				R.style.CustomDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.dialog_opcamera, null);
		dialog.setContentView(layout);
		Button delete = (Button) layout.findViewById(R.id.camera_delete);
		delete.setOnTouchListener(Util.TouchDark);
		delete.setOnClickListener(addFeedbackListener);
		Button edit = (Button) layout.findViewById(R.id.camera_edit);
		edit.setOnTouchListener(Util.TouchDark);
		edit.setOnClickListener(addFeedbackListener);
		float w = Util.SCREENWIDTH - context.getResources().getDimension(R.dimen.widget_margin) * 2;
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) w;
		return dialog;
	}

	/**
	 * 文件对话框 删除/转发
	 *
	 * @param context
	 * @param fileOpListener
	 * @return
	 */
	public static CustomDialog createpressFileDialog(Context context, String title, final android.view.View.OnClickListener fileOpListener) {
		// Same pattern for a file: the title is shown, and delete and share both reach one
		// listener that must check the view id.
		final CustomDialog dialog = new CustomDialog(context,
				R.style.CustomDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.dialog_opfile, null);
		dialog.setContentView(layout);
		TextView opfile_title = (TextView) layout.findViewById(R.id.opfile_title);
		opfile_title.setText(title);
		//删除
		Button delete = (Button) layout.findViewById(R.id.file_delete);
		delete.setOnTouchListener(Util.TouchDark);
		delete.setOnClickListener(fileOpListener);
		//分享
		Button share = (Button) layout.findViewById(R.id.file_share);
		share.setOnTouchListener(Util.TouchDark);
		share.setOnClickListener(fileOpListener);
		float w = Util.SCREENWIDTH - context.getResources().getDimension(R.dimen.widget_margin) * 2;
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) w;
		return dialog;
	}

	/**
	 * 添加反馈
	 *
	 * @param context
	 * @param addFeedbackListener
	 * @return
	 */
	public static CustomDialog createAddFeedbackDialog(Context context,
													   final DialogListener addFeedbackListener) {
		// Yes passes the trimmed text to the listener, even when empty, and leaves dismissing to
		// it.
		final CustomDialog dialog = new CustomDialog(context,
				R.style.CustomDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.dialog_addfeedback, null);
		dialog.setContentView(layout);
		Button btnYes = (Button) layout.findViewById(R.id.feedback_btnYes);
		final EditText feedback_content = (EditText) layout.findViewById(R.id.feedback_content);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFeedbackListener.showDialog(feedback_content.getText().toString().trim());
			}
		});
		Button btnNo = (Button) layout.findViewById(R.id.feedback_btnNo);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		float w = Util.SCREENWIDTH - context.getResources().getDimension(R.dimen.widget_margin);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) w;
		return dialog;
	}

	/**
	 * 设备添加反馈
	 *
	 * @param context
	 * @param addFeedbackListener
	 * @return
	 */
	public static CustomDialog createDeviceFeedbackDialog(Context context,
														  final DeviceDialogListener addFeedbackListener, String deviceInfo) {
		// Same feedback layout, but Yes also passes the deviceInfo string captured when the dialog
		// was built.
		final CustomDialog dialog = new CustomDialog(context,
				R.style.CustomDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.dialog_addfeedback, null);
		dialog.setContentView(layout);
		Button btnYes = (Button) layout.findViewById(R.id.feedback_btnYes);
		final EditText feedback_content = (EditText) layout.findViewById(R.id.feedback_content);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFeedbackListener.showDialog(feedback_content.getText().toString().trim(), deviceInfo);
			}
		});
		Button btnNo = (Button) layout.findViewById(R.id.feedback_btnNo);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		float w = Util.SCREENWIDTH - context.getResources().getDimension(R.dimen.widget_margin);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) w;
		return dialog;
	}

	/**
	 * 设置language
	 *
	 * @param context
	 * @param setLanguageListener
	 * @return
	 */
	public static CustomDialog createSetLanguageDialog(final Context context, final DialogListener setLanguageListener, String code) {
		// code holds a radio button id as decimal text; "" keeps the layout's default check, a
		// non-number throws NumberFormatException here, and null throws on equals.
		final CustomDialog dialog = new CustomDialog(context,
				R.style.CustomDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		final View layout = inflater.inflate(R.layout.dialog_language, null);
		dialog.setContentView(layout);
		final RadioGroup lGroup = ((RadioGroup) layout.findViewById(R.id.languageGroup));
		if (!code.equals("")) {
			lGroup.check(Integer.parseInt(code));
		}
		Button btnYes = (Button) layout.findViewById(R.id.l_btnYes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// With nothing checked the id is -1, findViewById returns null, and getText
					// throws; the catch logs it and the dialog stays open.
					final int checkedRadioButtonId = lGroup.getCheckedRadioButtonId();
					RadioButton viewById = (RadioButton) layout.findViewById(checkedRadioButtonId);
					String language = viewById.getText().toString();
					// Sends "id,label", e.g. id 7 with label English gives "7,English", so the
					// listener can split on the first comma.
					setLanguageListener.showDialog(checkedRadioButtonId + "," + language);
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		Button btnNo = (Button) layout.findViewById(R.id.l_btnNo);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		float w = Util.SCREENWIDTH - context.getResources().getDimension(R.dimen.widget_margin) * 2;
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) w;
		return dialog;
	}


	/**
	 * 提示对话框
	 *
	 * @param context
	 * @return
	 */
	public static CustomDialog showWarningDialog(Context context, String text) {
		// Inflation happens outside the try, so only errors while filling and sizing the layout
		// are caught and logged.
		final CustomDialog dialog = new CustomDialog(context,
				R.style.CustomDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.dialog_one_btn_layout, null);
		try {
			dialog.setContentView(layout);
			TextView content = (TextView) layout.findViewById(R.id.content);
			content.setText(text);
			Button btnYes = (Button) layout.findViewById(R.id.btnYes);
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			float w = Util.SCREENWIDTH - context.getResources().getDimension(R.dimen.widget_margin) * 2;
			dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			dialog.getWindow().getAttributes().width = (int) w;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}


}

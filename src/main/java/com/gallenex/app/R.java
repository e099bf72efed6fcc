package com.gallenex.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f050040;

    private color() {}
  }

  public static final class drawable {
    public static int app_icon_rounded=0x7f07004f;

    public static int checklist_24=0x7f070058;

    public static int cloud_upload_24=0x7f070059;

    public static int ic_launcher_foreground=0x7f070075;

    public static int ic_logo_rounded=0x7f070076;

    public static int ic_mobile_cast=0x7f070077;

    public static int ic_notification_camera=0x7f070078;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0c0000;

    public static int ic_launcher_round=0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0e001c;

    public static int camera_permission_required=0x7f0e0028;

    public static int capture_photo=0x7f0e0029;

    public static int capture_service_running=0x7f0e002a;

    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f0e002e;

    public static int default_web_client_id=0x7f0e0062;

    public static int email=0x7f0e0065;

    public static int gcm_defaultSenderId=0x7f0e0068;

    public static int google_api_key=0x7f0e0069;

    public static int google_app_id=0x7f0e006a;

    public static int google_crash_reporting_api_key=0x7f0e006b;

    public static int google_storage_bucket=0x7f0e006c;

    public static int grant_permission=0x7f0e006d;

    public static int login=0x7f0e0070;

    public static int login_button=0x7f0e0071;

    public static int logout=0x7f0e0072;

    public static int password=0x7f0e0078;

    public static int project_id=0x7f0e0079;

    public static int upload=0x7f0e0093;

    public static int upload_failed=0x7f0e0094;

    public static int upload_success=0x7f0e0095;

    public static int uploading=0x7f0e0096;

    private string() {}
  }

  public static final class style {
    public static int Theme_TimelapseApp=0x7f0f010d;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules=0x7f110000;

    public static int data_extraction_rules=0x7f110001;

    public static int device_admin_receiver=0x7f110002;

    public static int file_paths=0x7f110003;

    public static int usb_device_filter=0x7f110005;

    private xml() {}
  }
}

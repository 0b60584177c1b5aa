package ee.daltero.app;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int colorPrimary = 0x7f050035;
    public static int splashscreen_background = 0x7f0503c0;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int daltero_splash = 0x7f07007b;

    public static int rn_edit_text_material = 0x7f07010c;

    public static int ic_launcher_background = 0x7f0700af;
    public static int _src_assets_demo_blender = 0x7f070028;
    public static int _src_assets_demo_coffee = 0x7f070029;
    public static int _src_assets_demo_lamp = 0x7f07002a;
    public static int daltero_mark = 0x7f07007a;
    public static int splashscreen_logo = 0x7f07010d;
  }

  public static final class integer {
    private integer() {
    }

    public static int react_native_dev_server_port = 0x7f090046;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class raw {
    private raw() {
    }

    public static int keep = 0x7f100001;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 0x7f110021;
    public static int expo_system_ui_user_interface_style = 0x7f11006f;
    public static int default_web_client_id = 0x7f11006c;
    public static int gcm_defaultSenderId = 0x7f110076;
    public static int google_api_key = 0x7f110077;
    public static int google_app_id = 0x7f110078;
    public static int google_crash_reporting_api_key = 0x7f110079;
    public static int google_storage_bucket = 0x7f11007a;
    public static int project_id = 0x7f1100fe;
    public static int react_native_dev_server_ip = 0x7f110100;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 0x7f12000d;

    public static int Theme_App_SplashScreen = 0x7f12025f;
  }

  public static final class xml {
    private xml() {
    }

    public static int product_share_paths = 0x7f140009;
    public static int update_paths = 0x7f14000b;
  }

}

package ink.sandu.rili;

public final class R {
  private R() {}

  public static final class drawable {
    public static int alipay_logo = 0x7f07004f;
    public static int qq_logo = 0x7f07006b;
    public static int site_icon = 0x7f07006c;
    public static int splash_cover = 0x7f07006d;
    public static int splash_window_background = 0x7f07006e;
    public static int wechat_logo = 0x7f070072;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_ShuiZuRiLi = 0x7f0e010f;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;
    public static int update_file_paths = 0x7f100003;

    private xml() {}
  }
}

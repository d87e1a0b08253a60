package vn.fenverio.camai;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_bg = 0x7f030016;

    private color() {}
  }

  public static final class drawable {
    public static int ic_notify = 0x7f05006c;

    private drawable() {}
  }

  public static final class layout {
    public static int zoom_player_view = 0x7f09001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_fg = 0x7f0a0000;
    public static int ic_launcher = 0x7f0a0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d0001;
    public static int app_name_short = 0x7f0d0002;

    private string() {}
  }

  public static final class style {
    public static int Theme_CamAI = 0x7f0e002f;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f100000;
    public static int file_paths = 0x7f100001;
    public static int network_security_config = 0x7f100002;

    private xml() {}
  }
}

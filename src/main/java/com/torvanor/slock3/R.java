package com.torvanor.slock3;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int staticSplashScreenBackgroundColor = 0x7f0503b7;
  }

  public static final class drawable {
    private drawable() {}

    public static int clock = 0x7f070082;

    public static int floating00 = 0x7f070088;

    public static int floating01 = 0x7f070089;

    public static int floating02 = 0x7f07008a;

    public static int floating03 = 0x7f07008b;

    public static int gameover = 0x7f07008c;

    public static int ic_launcher_background = 0x7f070099;

    public static int ic_launcher_foreground = 0x7f07009a;

    public static int joker2_0000 = 0x7f0700a4;
  }

  public static final class id {
    private id() {}

    public static int floating_icon = 0x7f0800cd;

    public static int root_container = 0x7f080189;

    public static int unitySurfaceView = 0x7f080200;
  }

  public static final class layout {
    private layout() {}

    public static int layout_floating_view = 0x7f0b002e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int FreeformWindowOrientation_landscape = 0x7f0f0000;

    public static int FreeformWindowOrientation_portrait = 0x7f0f0001;

    public static int FreeformWindowSize_maximize = 0x7f0f0002;

    public static int FreeformWindowSize_phone = 0x7f0f0003;

    public static int FreeformWindowSize_tablet = 0x7f0f0004;

    public static int app_name = 0x7f0f0021;

    public static int game_view_content_description = 0x7f0f003e;
  }

  public static final class style {
    private style() {}

    public static int BaseUnityTheme = 0x7f10012b;

    public static int Theme_SLock3 = 0x7f100351;

    public static int UnityThemeSelector = 0x7f1003f3;

    public static int UnityThemeSelector_Translucent = 0x7f1003f4;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;
  }
}

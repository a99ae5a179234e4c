package com.pedro.library;

public final class R {
  private R() {}

  public static final class attr {
    public static int aspectRatioMode = 2130968643;

    public static int isFlipHorizontal = 2130969214;

    public static int isFlipVertical = 2130969215;

    private attr() {}
  }

  public static final class id {
    public static int adjust = 2131361869;

    public static int fill = 2131362129;

    public static int none = 2131362303;

    private id() {}
  }

  public static final class styleable {
    public static int[] OpenGlView = {2130968643, 2130969214, 2130969215};

    public static int OpenGlView_aspectRatioMode;

    public static int OpenGlView_isFlipHorizontal = 1;

    public static int OpenGlView_isFlipVertical = 2;

    private styleable() {}
  }
}

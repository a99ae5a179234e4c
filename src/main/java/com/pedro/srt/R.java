package com.pedro.srt;

public final class R {
  private R() {}

  public static final class drawable {
    public static int file_search_icon = 2131231018;

    public static int sync_icon = 2131231416;

    private drawable() {}
  }
}

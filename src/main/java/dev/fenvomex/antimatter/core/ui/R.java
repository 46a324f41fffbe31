package dev.fenvomex.antimatter.core.ui;

public final class R {
  private R() {
  }

  public static final class font {
    public static int jetbrains_mono_bold = 2131296256;

    public static int jetbrains_mono_regular = 2131296257;

    private font() {
    }
  }
}

package com.cydanex.rider;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2130771968;
    private color() {}
  }

  public static final class id {
    public static int offline = 2130837504;
    public static int retry = 2130837505;
    public static int root = 2130837506;
    public static int web = 2130837507;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2130903040;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2130968576;
    public static int ic_launcher_foreground = 2130968577;
    public static int ic_launcher_round = 2130968578;
    private mipmap() {}
  }

  public static final class raw {
    public static int job_alarm = 2131034112;
    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131099648;
    public static int ch_alarm = 2131099649;
    public static int ch_alarm_desc = 2131099650;
    public static int ch_jobs = 2131099651;
    public static int ch_jobs_desc = 2131099652;
    public static int ch_tracking = 2131099653;
    public static int ch_tracking_desc = 2131099654;
    public static int n_no_location = 2131099655;
    public static int n_off_shift = 2131099656;
    public static int n_on_shift = 2131099657;
    public static int n_sending = 2131099658;
    public static int n_signed_out = 2131099659;
    public static int n_silence = 2131099660;
    public static int n_waiting_gps = 2131099661;
    public static int offline_body = 2131099662;
    public static int offline_title = 2131099663;
    public static int retry = 2131099664;
    private string() {}
  }

  public static final class style {
    public static int Theme_HailRider = 2131165184;
    private style() {}
  }
}

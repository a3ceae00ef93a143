package com.garmelio.truck;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int amber = 2131034139;
    public static int bar = 2131034146;
    public static int brand = 2131034147;
    public static int green = 2131034219;
    public static int ic_bg = 2131034222;
    public static int muted = 2131034877;
    public static int paper = 2131034880;
    public static int red = 2131034889;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 2131165349;
    public static int ic_truck = 2131165358;
  }

  public static final class id {
    private id() {}
    public static int about = 2131230734;
    public static int battery = 2131230806;
    public static int connect = 2131230832;
    public static int detail = 2131230856;
    public static int gps = 2131230906;
    public static int imok = 2131230924;
    public static int laundry = 2131230934;
    public static int logo = 2131230945;
    public static int offBanner = 2131231020;
    public static int offChange = 2131231021;
    public static int offDocs = 2131231022;
    public static int offEnd = 2131231023;
    public static int offNames = 2131231024;
    public static int offPin = 2131231025;
    public static int offPinWrap = 2131231026;
    public static int offQueued = 2131231027;
    public static int offRun = 2131231028;
    public static int offSignIn = 2131231029;
    public static int offSignOut = 2131231030;
    public static int offStopDone = 2131231031;
    public static int offWho = 2131231032;
    public static int offline = 2131231033;
    public static int okwrap = 2131231034;
    public static int panel = 2131231053;
    public static int reload = 2131231073;
    public static int retry = 2131231075;
    public static int scan = 2131231087;
    public static int setup = 2131231107;
    public static int state = 2131231134;
    public static int status = 2131231137;
    public static int token = 2131231177;
    public static int url = 2131231196;
    public static int vehicle = 2131231198;
    public static int version = 2131231199;
    public static int web = 2131231207;
    public static int webwrap = 2131231208;
  }

  public static final class string {
    private string() {}
    public static int about = 2131755035;
    public static int about_body = 2131755036;
    public static int about_title = 2131755037;
    public static int app_name = 2131755039;
    public static int bad_input = 2131755042;
    public static int battery = 2131755043;
    public static int choose_photo = 2131755060;
    public static int connect = 2131755080;
    public static int detail = 2131755082;
    public static int device_token = 2131755083;
    public static int docs_btn = 2131755084;
    public static int docs_cannot_show = 2131755085;
    public static int docs_close = 2131755086;
    public static int docs_expired = 2131755087;
    public static int docs_none = 2131755088;
    public static int docs_not_saved = 2131755089;
    public static int docs_title = 2131755090;
    public static int gps_off = 2131755096;
    public static int gps_on = 2131755097;
    public static int link_amber = 2131755110;
    public static int link_green = 2131755111;
    public static int link_red = 2131755112;
    public static int more = 2131755151;
    public static int need_location = 2131755214;
    public static int no_vehicle = 2131755215;
    public static int not_tracker = 2131755216;
    public static int notif_channel = 2131755217;
    public static int notif_text = 2131755218;
    public static int notif_text_error = 2131755219;
    public static int off_banner = 2131755220;
    public static int off_change = 2131755221;
    public static int off_end = 2131755222;
    public static int off_end_title = 2131755223;
    public static int off_locked = 2131755224;
    public static int off_no_people = 2131755225;
    public static int off_no_run = 2131755226;
    public static int off_pick_name = 2131755227;
    public static int off_pin = 2131755228;
    public static int off_queued = 2131755229;
    public static int off_r_accident = 2131755230;
    public static int off_r_breakdown = 2131755231;
    public static int off_r_driver = 2131755232;
    public static int off_r_other = 2131755233;
    public static int off_r_route = 2131755234;
    public static int off_run = 2131755235;
    public static int off_saved = 2131755236;
    public static int off_sign_in = 2131755237;
    public static int off_sign_out = 2131755238;
    public static int off_signed_in = 2131755239;
    public static int off_stop_done = 2131755240;
    public static int off_sure = 2131755241;
    public static int off_wrong_pin = 2131755242;
    public static int offline_hint = 2131755243;
    public static int offline_title = 2131755244;
    public static int ok_body = 2131755245;
    public static int ok_btn = 2131755246;
    public static int ok_title = 2131755247;
    public static int or_type = 2131755248;
    public static int reload = 2131755254;
    public static int removed_by_office = 2131755255;
    public static int retry = 2131755256;
    public static int scan_prompt = 2131755257;
    public static int scan_qr = 2131755258;
    public static int server_url = 2131755263;
    public static int setup_hint = 2131755264;
    public static int setup_title = 2131755265;
    public static int srv_off = 2131755268;
    public static int srv_on = 2131755269;
    public static int start = 2131755270;
    public static int state_error = 2131755271;
    public static int state_running = 2131755272;
    public static int state_stopped = 2131755273;
    public static int state_waiting = 2131755274;
    public static int stop = 2131755276;
    public static int version_label = 2131755277;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131558400;
  }

  public static final class style {
    private style() {}
    public static int Theme_Tracker = 2131821172;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 2131951616;
    public static int data_extraction_rules = 2131951617;
    public static int file_paths = 2131951618;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 2131427356;
  }
}

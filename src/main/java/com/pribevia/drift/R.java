package com.pribevia.drift;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060036;
    public static int colorPrimaryDark = 0x7f060037;
    public static int iconBackground = 0x7f060085;
    public static int navigationBarColor = 0x7f0603c4;
    public static int notification_icon_color = 0x7f0603c7;
    public static int splashscreen_background = 0x7f0603d7;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_images_bubble = 0x7f080078;
    public static int assets_images_splashiconlight = 0x7f080079;
    public static int assets_images_welcome1 = 0x7f08007a;
    public static int assets_images_welcome2 = 0x7f08007b;
    public static int assets_images_welcome3 = 0x7f08007c;
    public static int ic_launcher_background = 0x7f080111;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f0801be;
    public static int node_modules_exporouter_assets_error = 0x7f0801bf;
    public static int node_modules_exporouter_assets_file = 0x7f0801c0;
    public static int node_modules_exporouter_assets_forward = 0x7f0801c1;
    public static int node_modules_exporouter_assets_pkg = 0x7f0801c2;
    public static int node_modules_exporouter_assets_sitemap = 0x7f0801c3;
    public static int node_modules_exporouter_assets_unmatched = 0x7f0801c4;
    public static int node_modules_reactnativemaplink_lib_images_applemaps = 0x7f0801c5;
    public static int node_modules_reactnativemaplink_lib_images_citymapper = 0x7f0801c6;
    public static int node_modules_reactnativemaplink_lib_images_dgis = 0x7f0801c7;
    public static int node_modules_reactnativemaplink_lib_images_gett = 0x7f0801c8;
    public static int node_modules_reactnativemaplink_lib_images_googlemaps = 0x7f0801c9;
    public static int node_modules_reactnativemaplink_lib_images_here = 0x7f0801ca;
    public static int node_modules_reactnativemaplink_lib_images_kakaomap = 0x7f0801cb;
    public static int node_modules_reactnativemaplink_lib_images_liftago = 0x7f0801cc;
    public static int node_modules_reactnativemaplink_lib_images_lyft = 0x7f0801cd;
    public static int node_modules_reactnativemaplink_lib_images_mapsme = 0x7f0801ce;
    public static int node_modules_reactnativemaplink_lib_images_mapycz = 0x7f0801cf;
    public static int node_modules_reactnativemaplink_lib_images_moovit = 0x7f0801d0;
    public static int node_modules_reactnativemaplink_lib_images_navermap = 0x7f0801d1;
    public static int node_modules_reactnativemaplink_lib_images_osmand = 0x7f0801d2;
    public static int node_modules_reactnativemaplink_lib_images_petalmaps = 0x7f0801d3;
    public static int node_modules_reactnativemaplink_lib_images_sygic = 0x7f0801d4;
    public static int node_modules_reactnativemaplink_lib_images_tmap = 0x7f0801d5;
    public static int node_modules_reactnativemaplink_lib_images_transit = 0x7f0801d6;
    public static int node_modules_reactnativemaplink_lib_images_truckmap = 0x7f0801d7;
    public static int node_modules_reactnativemaplink_lib_images_uber = 0x7f0801d8;
    public static int node_modules_reactnativemaplink_lib_images_waze = 0x7f0801d9;
    public static int node_modules_reactnativemaplink_lib_images_yandex = 0x7f0801da;
    public static int node_modules_reactnativemaplink_lib_images_yandexmaps = 0x7f0801db;
    public static int node_modules_reactnativemaplink_lib_images_yandextaxi = 0x7f0801dc;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0801dd;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0801de;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0801df;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0801e0;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0801e1;
    public static int node_modules_rnmapbox_maps_lib_module_assets_heading = 0x7f0801e2;
    public static int rn_edit_text_material = 0x7f0801f9;
    public static int splashscreen_logo = 0x7f080208;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b004b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100001;
    public static int ic_launcher_round = 0x7f100002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_spacemonoregular = 0x7f120000;
    public static int keep = 0x7f120002;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f120004;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f120005;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f120006;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f120007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f120008;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f120009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f12000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f12000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f12000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f12000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f12000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f12000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f120010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f120011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f120012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f120013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f120014;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f120015;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f120016;
    public static int node_modules_expogooglefonts_inter_100thin_inter_100thin = 0x7f120017;
    public static int node_modules_expogooglefonts_inter_100thin_italic_inter_100thin_italic = 0x7f120018;
    public static int node_modules_expogooglefonts_inter_200extralight_inter_200extralight = 0x7f120019;
    public static int node_modules_expogooglefonts_inter_200extralight_italic_inter_200extralight_italic = 0x7f12001a;
    public static int node_modules_expogooglefonts_inter_300light_inter_300light = 0x7f12001b;
    public static int node_modules_expogooglefonts_inter_300light_italic_inter_300light_italic = 0x7f12001c;
    public static int node_modules_expogooglefonts_inter_400regular_inter_400regular = 0x7f12001d;
    public static int node_modules_expogooglefonts_inter_400regular_italic_inter_400regular_italic = 0x7f12001e;
    public static int node_modules_expogooglefonts_inter_500medium_inter_500medium = 0x7f12001f;
    public static int node_modules_expogooglefonts_inter_500medium_italic_inter_500medium_italic = 0x7f120020;
    public static int node_modules_expogooglefonts_inter_600semibold_inter_600semibold = 0x7f120021;
    public static int node_modules_expogooglefonts_inter_600semibold_italic_inter_600semibold_italic = 0x7f120022;
    public static int node_modules_expogooglefonts_inter_700bold_inter_700bold = 0x7f120023;
    public static int node_modules_expogooglefonts_inter_700bold_italic_inter_700bold_italic = 0x7f120024;
    public static int node_modules_expogooglefonts_inter_800extrabold_inter_800extrabold = 0x7f120025;
    public static int node_modules_expogooglefonts_inter_800extrabold_italic_inter_800extrabold_italic = 0x7f120026;
    public static int node_modules_expogooglefonts_inter_900black_inter_900black = 0x7f120027;
    public static int node_modules_expogooglefonts_inter_900black_italic_inter_900black_italic = 0x7f120028;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f130020;
    public static int expo_runtime_version = 0x7f1300bb;
    public static int expo_splash_screen_resize_mode = 0x7f1300bc;
    public static int expo_splash_screen_status_bar_translucent = 0x7f1300bd;
    public static int expo_system_ui_user_interface_style = 0x7f1300be;
    public static int gcm_defaultSenderId = 0x7f1300ce;
    public static int google_api_key = 0x7f1300d2;
    public static int google_app_id = 0x7f1300d3;
    public static int google_crash_reporting_api_key = 0x7f1300d4;
    public static int google_storage_bucket = 0x7f1300d5;
    public static int project_id = 0x7f130179;
    public static int react_native_dev_server_ip = 0x7f13017d;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f14028c;
  }
}

package kr.solvovik.sky;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_chat = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_me = 2131427359;
        public static int activity_my = 2131427360;
        public static int activity_noti = 2131427361;
        public static int activity_notice = 2131427362;
        public static int activity_order = 2131427363;
        public static int activity_post = 2131427364;
        public static int activity_rank = 2131427365;
        public static int activity_region = 2131427366;
        public static int activity_settings = 2131427367;
        public static int activity_sub = 2131427368;
        public static int activity_wallet = 2131427369;
        public static int item_order = 2131427388;
        public static int sheet_pick = 2131427449;
        public static int topbar = 2131427451;
    }

    public static final class id {
        private id() {}
        public static int root = 2131231153;
        public static int topbar = 2131231292;
        public static int title = 2131231283;
        public static int back = 2131230815;
        public static int save = 2131231160;
        public static int body = 2131230828;
        public static int chat = 2131230851;
        public static int watch = 2131231326;
        public static int net = 2131231076;
        public static int grade = 2131230953;
        public static int ton = 2131231287;
        public static int summary = 2131231238;
        public static int actions = 2131230788;
        public static int flags = 2131230943;
        public static int vib = 2131231312;
        public static int tabTake = 2131231248;
        public static int tabMine = 2131231242;
        public static int tabOrders = 2131231245;
        public static int tabMe = 2131231241;
        public static int notiPicked = 2131231086;
        public static int badge = 2131230816;
        public static int name = 2131231067;
        public static int where = 2131231328;
        public static int box = 2131230835;
        public static int side = 2131231196;
        public static int price = 2131231138;
        public static int take = 2131231262;
        public static int step1 = 2131231227;
        public static int applicants = 2131230805;
        public static int step2 = 2131231228;
        public static int send = 2131231184;
        public static int input = 2131230978;
        public static int tiles = 2131231280;
        public static int photo = 2131231126;
        public static int empty = 2131230922;
        public static int scroll = 2131231166;
        public static int rule = 2131231159;
        public static int addBlock = 2131230791;
        public static int again = 2131230794;
        public static int allOn = 2131230798;
        public static int applicantsTitle = 2131230806;
        public static int approveNotice = 2131230807;
        public static int balance = 2131230817;
        public static int bell = 2131230822;
        public static int bizPrice = 2131230824;
        public static int blockBox = 2131230825;
        public static int blockCount = 2131230826;
        public static int bottomBar = 2131230830;
        public static int btnPost = 2131230836;
        public static int cal = 2131230839;
        public static int code = 2131230861;
        public static int cooldown = 2131230871;
        public static int devCode = 2131230893;
        public static int devNote = 2131230894;
        public static int draft = 2131230903;
        public static int fee = 2131230932;
        public static int hint = 2131230962;
        public static int info = 2131230977;
        public static int inputBar = 2131230979;
        public static int joinBox = 2131230985;
        public static int list = 2131230997;
        public static int listTitle = 2131230999;
        public static int map = 2131231002;
        public static int month = 2131231031;
        public static int monthSum = 2131231032;
        public static int myDetail = 2131231064;
        public static int myRank = 2131231065;
        public static int myScore = 2131231066;
        public static int namedLeft = 2131231068;
        public static int next = 2131231080;
        public static int nowBox = 2131231090;
        public static int nowName = 2131231091;
        public static int nowNote = 2131231092;
        public static int nowTitle = 2131231093;
        public static int phone = 2131231125;
        public static int pickRegion = 2131231127;
        public static int plan = 2131231129;
        public static int planBiz = 2131231130;
        public static int planFree = 2131231131;
        public static int planPro = 2131231132;
        public static int prev = 2131231137;
        public static int proPrice = 2131231139;
        public static int region = 2131231145;
        public static int reqs = 2131231147;
        public static int rowCharge = 2131231155;
        public static int rowMode = 2131231156;
        public static int rowScale = 2131231157;
        public static int sentTo = 2131231185;
        public static int sheetBox = 2131231188;
        public static int sheetDone = 2131231189;
        public static int sheetSub = 2131231190;
        public static int sheetTitle = 2131231191;
        public static int spec = 2131231207;
        public static int spk = 2131231209;
        public static int spkState = 2131231210;
        public static int steps = 2131231229;
        public static int sub = 2131231232;
        public static int submit = 2131231234;
        public static int sum = 2131231236;
        public static int sumTitle = 2131231237;
        public static int swipe = 2131231240;
        public static int tabNotice = 2131231244;
        public static int tabPost = 2131231246;
        public static int tabRank = 2131231247;
        public static int test = 2131231263;
        public static int timer = 2131231282;
        public static int topSub = 2131231290;
        public static int topTitle = 2131231291;
        public static int verify = 2131231310;
        public static int walletBal = 2131231321;
        public static int walletCard = 2131231322;
        public static int walletHold = 2131231323;
        public static int walletSub = 2131231324;
        public static int warnPlan = 2131231325;
        public static int who = 2131231329;
        public static int withdraw = 2131231333;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_pin = 2131165385;
        public static int ic_truck = 2131165390;
        public static int ic_timer = 2131165389;
        public static int ic_check = 2131165363;
        public static int ic_chat = 2131165362;
        public static int ic_photo = 2131165384;
        public static int ic_navigate = 2131165380;
        public static int ic_call = 2131165355;
        public static int ic_bell = 2131165352;
        public static int ic_calendar = 2131165354;
        public static int ic_clock = 2131165365;
        public static int ic_won = 2131165392;
        public static int ic_person_card = 2131165383;
        public static int ic_orders = 2131165382;
        public static int ic_building = 2131165353;
        public static int ic_notice = 2131165381;
        public static int ic_me = 2131165375;
        public static int ic_warn = 2131165391;
        public static int ic_rank = 2131165386;
        public static int badge_bg = 2131165305;
        public static int bubble_me = 2131165314;
        public static int bubble_you = 2131165315;
        public static int cal_has = 2131165316;
        public static int cal_none = 2131165317;
        public static int cal_picked = 2131165318;
        public static int calc_bg = 2131165319;
        public static int card_bg = 2131165320;
        public static int chip_bg = 2131165321;
        public static int chip_text = 2131165322;
        public static int field_bg = 2131165347;
        public static int grip_bg = 2131165350;
        public static int ic_crown = 2131165367;
        public static int ic_empty_box = 2131165368;
        public static int ic_launcher_bg = 2131165370;
        public static int ic_launcher_mono = 2131165371;
        public static int ic_stat_push = 2131165388;
        public static int plan_bg = 2131165466;
        public static int sheet_bg = 2131165467;
        public static int tile_bg = 2131165469;
        public static int ton_bg = 2131165470;
        public static int warn_bg = 2131165473;
    }

    public static final class color {
        private color() {}
        public static int bg = 2131034147;
        public static int card = 2131034161;
        public static int card2 = 2131034162;
        public static int line = 2131034228;
        public static int line2 = 2131034229;
        public static int txt = 2131034920;
        public static int sub = 2131034908;
        public static int grip = 2131034225;
        public static int red = 2131034901;
        public static int warn_txt = 2131034923;
        public static int acc = 2131034137;
        public static int badge_bg = 2131034146;
        public static int cal_bg = 2131034156;
        public static int calc_bg = 2131034157;
        public static int calc_line = 2131034158;
        public static int chip_text_sel = 2131034167;
        public static int ok = 2131034886;
        public static int on_acc = 2131034887;
        public static int on_pri = 2131034888;
        public static int plan_on = 2131034889;
        public static int press = 2131034890;
        public static int pri = 2131034891;
        public static int pri2 = 2131034892;
        public static int sub_on_pri = 2131034909;
        public static int tab_tint = 2131034916;
        public static int ton_bg = 2131034917;
        public static int warn_bg = 2131034921;
        public static int warn_line = 2131034922;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_fore = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class raw {
        private raw() {}
        public static int korea_map = 2131689475;
        public static int noti_alarm = 2131689476;
        public static int noti_arp = 2131689477;
        public static int noti_beep = 2131689478;
        public static int noti_bell = 2131689479;
        public static int noti_chime = 2131689480;
        public static int noti_dingdong = 2131689481;
        public static int noti_down = 2131689482;
        public static int noti_horn = 2131689483;
        public static int noti_pop = 2131689484;
        public static int noti_radio = 2131689485;
        public static int noti_rise = 2131689486;
        public static int noti_sharp = 2131689487;
        public static int noti_siren = 2131689488;
        public static int noti_xylo = 2131689489;
        public static int voice_solvovik_f = 2131689490;
        public static int voice_check_m = 2131689491;
        public static int voice_order_f = 2131689492;
        public static int voice_order_m = 2131689493;
        public static int voice_plain_f = 2131689494;
        public static int voice_plain_m = 2131689495;
        public static int voice_work_f = 2131689496;
        public static int voice_work_m = 2131689497;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int default_web_client_id = 2131755073;
        public static int gcm_defaultSenderId = 2131755080;
        public static int google_api_key = 2131755081;
        public static int google_app_id = 2131755082;
        public static int google_crash_reporting_api_key = 2131755083;
        public static int google_storage_bucket = 2131755084;
        public static int project_id = 2131755193;
        public static int sub_notice = 2131755201;
    }

    public static final class style {
        private style() {}
        public static int Chip = 2131820834;
        public static int Fld = 2131820835;
        public static int Lbl = 2131820836;
        public static int Plan = 2131820857;
        public static int PlanDesc = 2131820858;
        public static int PlanName = 2131820859;
        public static int PlanPrice = 2131820860;
        public static int Tab = 2131820954;
        public static int Theme_Solvovik = 2131821097;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131951617;
    }
}

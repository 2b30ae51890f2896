package ru.jalvemex.radar;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int bumaga = 0x7f060028;
        public static int chernila = 0x7f06002d;
        public static int list = 0x7f060038;
        public static int pechat = 0x7f06004c;
        public static int znachok_fon = 0x7f060065;
    }

    public static final class drawable {

        private drawable() {}

        public static int logo = 0x7f08005f;
        public static int znak_antenna = 0x7f080083;
        public static int znak_dokument = 0x7f080084;
        public static int znak_dom = 0x7f080085;
        public static int znak_eshchyo = 0x7f080086;
        public static int znak_galereya = 0x7f080087;
        public static int znak_kamera = 0x7f080088;
        public static int znak_karta = 0x7f080089;
        public static int znak_lupa = 0x7f08008a;
        public static int znak_pdf = 0x7f08008b;
        public static int znak_portfel = 0x7f08008c;
        public static int znak_rubl = 0x7f08008d;
        public static int znak_setka = 0x7f08008e;
        public static int znak_trevoga = 0x7f08008f;
        public static int znak_vopros = 0x7f080090;
        public static int znak_yurist = 0x7f080091;
        public static int znak_zamok = 0x7f080092;
        public static int znak_zdaniya = 0x7f080093;
    }

    public static final class font {

        private font() {}

        public static int ibm_plex_sans_medium = 0x7f090000;
        public static int ibm_plex_sans_regular = 0x7f090001;
        public static int ibm_plex_sans_semibold = 0x7f090002;
        public static int ibm_plex_serif_semibold = 0x7f090003;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_monochrome = 0x7f0e0002;
    }

    public static final class raw {

        private raw() {}

        public static int licenzii = 0x7f0f0000;
    }

    public static final class string {

        private string() {}

        public static int app_name = 0x7f10001e;
    }

    public static final class style {

        private style() {}

        public static int Theme_Radar = 0x7f11010e;
    }

    public static final class xml {

        private xml() {}

        public static int network_security_config = 0x7f130000;
        public static int snimki = 0x7f130001;
    }
}

package com.quaneza.machinery;

/** Application-specific resources. */
public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }
        public static final int slide_anim=0x7f010024;
    }

    public static final class color {
        private color() {
        }
        public static final int black=0x7f050021;
        public static final int purple_200=0x7f05024e;
        public static final int purple_500=0x7f05024f;
        public static final int purple_700=0x7f050250;
        public static final int teal_200=0x7f05025d;
        public static final int teal_700=0x7f05025e;
        public static final int white=0x7f050261;
    }

    public static final class drawable {
        private drawable() {
        }
        public static final int ic_launcher=0x7f070083;
        public static final int ic_launcher_foreground=0x7f070084;
    }

    public static final class id {
        private id() {
        }
        /**
         *  Иконка сплеш-скрина
         */
        public static final int SplashScreenImage=0x7f08000c;
        /**
         *  Крутилка загрузки
         */
        public static final int progressBar=0x7f08014f;
        /**
         *  Компонент web-view
         */
        public static final int webview=0x7f0801d5;
    }

    public static final class layout {
        private layout() {
        }
        public static final int activity_main=0x7f0b001c;
        /**
         *  Разметка сплеш-скрина
         */
        public static final int activity_splash=0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {
        }
        public static final int ic_launcher=0x7f0d0000;
    }

    public static final class string {
        private string() {
        }
        /**
         *  Имя приложения
         */
        public static final int app_name=0x7f0f001c;
    }

    public static final class style {
        private style() {
        }
        public static final int Theme_QuanezaMachinery=0x7f100248;
    }

    public static final class xml {
        private xml() {
        }
        public static final int backup_rules=0x7f120000;
        public static final int data_extraction_rules=0x7f120001;
    }
}

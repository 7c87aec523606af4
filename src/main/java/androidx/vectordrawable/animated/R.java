package androidx.vectordrawable.animated;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }
    }

    public static final class color {

        private color() {
        }
    }

    public static final class dimen {

        private dimen() {
        }
    }

    public static final class drawable {

        private drawable() {
        }
    }

    public static final class id {

        private id() {
        }
    }

    public static final class integer {

        private integer() {
        }
    }

    public static final class layout {

        private layout() {
        }
    }

    public static final class string {

        private string() {
        }
    }

    public static final class style {

        private style() {
        }
    }

    public static final class styleable {

        public static final int[] ColorStateListItem = {
            16843173,
            16843551,
            16844359,
            2130968620,
            2130969142
        };
        public static final int[] FontFamily = {
            2130969042,
            2130969043,
            2130969044,
            2130969045,
            2130969046,
            2130969047,
            2130969048
        };
        public static final int[] FontFamilyFont = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969040,
            2130969049,
            2130969050,
            2130969051,
            2130969675
        };
        public static final int[] GradientColor = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
        };
        public static final int[] GradientColorItem = {
            16843173,
            16844052
        };

        private styleable() {
        }
    }
}

/*
 * Groups the constants that describe an ECR bridge link: the role and transport as strings,
 * serial-port line settings as integers, and the VSP cable-check switch. Each group is an
 * annotation type used only as a namespace. Its fields are implicitly public static final
 * constants. SOURCE retention drops the annotation itself at compile time, so only the constant
 * values remain at run time.
 */
package com.pos.connection.bridge.binder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class ECRConstant {

    //ecr bridge
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        String MASTER = "Master";
        String SLAVE = "Slave";
    }

    /**
     * Mode names mix upper case and camel case, such as Bluetooth and iBeacon, and the text is
     * used as written. Renaming a field leaves its value alone, while editing the string changes
     * the value.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        String RS232 = "RS232";
        String USB = "USB";
        String Bluetooth = "Bluetooth";
        String iBeacon = "iBeacon";
        String WIFI = "WIFI";
        String NFC = "NFC";
        String VSP = "VSP";
    }

    /**
     * A plain interface nests the four serial setting groups; the numbers live in its annotation
     * members.
     */
    public interface SerialPort {
        @Retention(RetentionPolicy.SOURCE)
        public @interface DataBits {
            int DATABITS_5 = 5;
            int DATABITS_6 = 6;
            int DATABITS_7 = 7;
            int DATABITS_8 = 8;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface StopBits {
            int STOPBITS_1 = 1;
            int STOPBITS_2 = 2;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface Parity {
            /**
             * Parity is a code, not a bit count: 0 is none, 1 is odd, 2 is even.
             */
            int PARITY_NONE = 0;
            int PARITY_ODD = 1;
            int PARITY_EVEN = 2;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface Baudrate {
            /**
             * Each rate is the number of bits per second, so the digits in a name equal its value:
             * B9600 is 9600, and B0 is zero.
             */
            int B0 = 0;
            int B50 = 50;
            int B75 = 75;
            int B110 = 110;
            int B134 = 134;
            int B150 = 150;
            int B200 = 200;
            int B300 = 300;
            int B600 = 600;
            int B1200 = 1200;
            int B1800 = 1800;
            int B2400 = 2400;
            int B4800 = 4800;
            int B9600 = 9600;
            int B19200 = 19200;
            int B38400 = 38400;
            int B57600 = 57600;
            int B115200 = 115200;
            int B230400 = 230400;
            int B460800 = 460800;
            int B500000 = 500000;
            int B576000 = 576000;
            int B921600 = 921600;
            int B1000000 = 1000000;
            int B1152000 = 1152000;
            int B1500000 = 1500000;
            int B2000000 = 2000000;
            int B2500000 = 2500000;
            int B3000000 = 3000000;
            int B3500000 = 3500000;
            int B4000000 = 4000000;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface VSPCableCheckState {

        /**
         * The two states are 1 and 2, so a value of 0 matches neither state.
         */
        int ENABLE_CHECK = 0x01;
        int DISABLE_CHECK = 0x02;
    }
}

/*
 * Receiver stand-in: the pairing code that a receiver shows for its address. Nine characters, a
 * letter, seven digits, a letter: the address as a number, its seven low decimal digits in the
 * middle and the rest in base 26, high letter first, low letter last.
 */
public class PairingCode {
    static String of(String address) {
        long ip = 0;
        for (String part : address.split("\\.")) {
            ip = ip * 256 + Long.parseLong(part);
        }
        String digits = String.format("%07d", ip % 10_000_000L);
        long rest = ip / 10_000_000L;
        return (char) ('A' + rest / 26 % 26) + digits + (char) ('A' + rest % 26);
    }
}

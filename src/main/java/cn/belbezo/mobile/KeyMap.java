package cn.belbezo.mobile;

/** Windows virtual-key codes of printable ASCII on a US layout. */
final class KeyMap {
    /** Set above the low byte when the character needs Shift. */
    static final int SHIFT = 0x100;
    private static final String OEM = "`-=[]\\;',./", OEM_SHIFTED = "~_+{}|:\"<>?";
    // VK_OEM_3, VK_OEM_MINUS, VK_OEM_PLUS, VK_OEM_4, VK_OEM_6, VK_OEM_5, VK_OEM_1, VK_OEM_7,
    // VK_OEM_COMMA, VK_OEM_PERIOD, VK_OEM_2, aligned with OEM.
    private static final int[] OEM_CODES =
            {0xC0, 0xBD, 0xBB, 0xDB, 0xDD, 0xDC, 0xBA, 0xDE, 0xBC, 0xBE, 0xBF};
    private static final String DIGITS_SHIFTED = ")!@#$%^&*(";

    private KeyMap() {}

    /** The key in the low byte, SHIFT when needed, 0 for anything unmapped. */
    static int ascii(char value) {
        if (value >= 'a' && value <= 'z') return value - 'a' + 0x41;
        if (value >= 'A' && value <= 'Z') return value - 'A' + 0x41 | SHIFT;
        if (value >= '0' && value <= '9' || value == ' ') return value;
        int index = OEM.indexOf(value);
        if (index >= 0) return OEM_CODES[index];
        index = OEM_SHIFTED.indexOf(value);
        if (index >= 0) return OEM_CODES[index] | SHIFT;
        index = DIGITS_SHIFTED.indexOf(value);
        return index >= 0 ? '0' + index | SHIFT : 0;
    }
}

package inputs;

/**
 * Checks a Brazilian CPF number: eleven digits, not all the same, whose last two are the check
 * digits of the nine before them.
 */
public class CpfValidator {

    public static boolean isValid(String cpf) {
        // Runs of one repeated digit, such as 11111111111, pass both check-digit sums, so they are
        // refused first.
        if (cpf == null || !cpf.matches("\\d{11}") || cpf.chars().distinct().count() == 1) {
            return false;
        }
        return checkDigit(cpf, 9) == cpf.charAt(9) - '0' && checkDigit(cpf, 10) == cpf.charAt(10) - '0';
    }

    private static int checkDigit(String cpf, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            // The weights run down to 2: 10..2 for the first check digit and 11..2 for the second.
            sum += (cpf.charAt(i) - '0') * (length + 1 - i);
        }
        int rest = sum * 10 % 11;
        // A remainder of 10 gives check digit 0.
        return rest == 10 ? 0 : rest;
    }
}

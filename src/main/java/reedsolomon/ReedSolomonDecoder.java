package reedsolomon;

import com.caltanix.sdk.zxing.ChecksumException;

/**
 * <p>Implements Reed-Solomon decoding, as the name implies.</p>
 */
public final class ReedSolomonDecoder {

  private final GenericGF field = GenericGF.DEFAULT_FIELD;

  /**
   * 用暴力搜索找出给定误差定位器多项式的错误定位。
   * Chien's search algorithm
   *
   * @param errorLocator error locator polynomial
   * @return an array of values, in no particular order, each of which is an inverse of a root of the
   *   error locator polynomial
   * @throws ChecksumException if the error locator has too many (or not enough) roots, indicating
   *   that too many errors occurred for the RS code to correct
   */
  private int[] findErrorLocations(GenericGFPoly errorLocator) throws ChecksumException {
    // This is a direct application of Chien's search
    int numErrors = errorLocator.getDegree();
    int[] result = new int[numErrors];
    int e = 0;
    // Tries every nonzero field element and stops once numErrors roots are found. The inverse of
    // each root is an error location.
    for (int i = 1; i < field.getSize() && e < numErrors; i++) {
      if (errorLocator.evaluateAt(i) == 0) {
        result[e] = this.field.inverse(i);
        e++;
      }
    }
    // Fewer roots than the locator's degree means the errors exceed what the code can correct.
    if (e != numErrors) {
      throw ChecksumException.getChecksumInstance();
    }
    return result;
  }

  private int[] findErrorMagnitudes(GenericGFPoly errorEvaluator,
                                    GenericGFPoly errorLocator,
                                    int[] errorLocations) {
    int errorLocatorDegree = errorLocator.getDegree();
    // Coefficient i of the locator, times i, becomes coefficient i-1 of the formal derivative. The
    // array is stored highest degree first.
    int[] formalDerivativeCoefficients = new int[errorLocatorDegree];
    for (int i = 1; i <= errorLocatorDegree; i++) {
      formalDerivativeCoefficients[errorLocatorDegree - i] = this.field.multiply(i, errorLocator.getCoefficient(i));
    }
    GenericGFPoly formalDerivative = new GenericGFPoly(this.field, formalDerivativeCoefficients);

    // This is directly applying Forney's Formula
    int s = errorLocations.length;
    int[] result = new int[s];
    for (int i = 0; i < s; i++) {
      // Forney: magnitude = -omega(X^-1) / sigma'(X^-1), where X is the error location.
      // subtract(0, v) negates v.
      int xiInverse = this.field.inverse(errorLocations[i]);
      int numerator = this.field.subtract(0, errorEvaluator.evaluateAt(xiInverse));
      int denominator = this.field.inverse(formalDerivative.evaluateAt(xiInverse));
      result[i] = this.field.multiply(numerator, denominator);
    }
    return result;
  }

  /**
   * @param R number of error-correction codewords (2 * t)
   * @return the error locator and the error evaluator polynomials
   * @throws ChecksumException if the errors cannot be located
   */
  private GenericGFPoly[] euclideanAlgorithm(GenericGFPoly a, GenericGFPoly b, int R)
      throws ChecksumException {
    // Assume a's degree is >= b's
    if (a.getDegree() < b.getDegree()) {
      GenericGFPoly temp = a;
      a = b;
      b = temp;
    }

    // After the swap, a has the higher degree, so it is the first dividend.
    GenericGFPoly rLast = a;
    GenericGFPoly r = b;

    GenericGFPoly tLast = field.getZero();
    GenericGFPoly t = field.getOne();

    while (true) {
      // The last remainder becomes the divisor, the one before it the dividend
      GenericGFPoly temp = r;
      r = rLast;
      rLast = temp;
      GenericGFPoly tLastLast = tLast;
      tLast = t;

      // With R = 2t check symbols, a remainder of degree below t is the error evaluator. For
      // example, R = 10 stops once the degree is below 5.
      if (rLast.getDegree() < (R / 2)) {
        break;
      }
      // A zero remainder before that degree means there is no valid locator. It would also make
      // the division below impossible.
      if (rLast.isZero()) {
        throw ChecksumException.getChecksumInstance();
      }

      // DIVIDE r BY rLast
      GenericGFPoly quotient = field.getZero();
      int lc = rLast.getCoefficient(rLast.getDegree());
      int dlt, scale;
      int inverseLeading = field.inverse(lc);
      // Polynomial long division, one leading term at a time, until r's degree is below rLast's.
      while (r.getDegree() >= rLast.getDegree() && !r.isZero()) {
        dlt = r.getDegree() - rLast.getDegree();
        scale = field.multiply(r.getCoefficient(r.getDegree()), inverseLeading);
        quotient = quotient.add(field.buildMonomial(dlt, scale));
        r = r.subtract(rLast.multiplyByMonomial(dlt, scale));
      }

      // t = -(q * tLast - tLastLast)
      t = quotient.multiply(tLast).subtract(tLastLast).negative();
    }

    int sigmaTildeAtZero = tLast.getCoefficient(0);
    // sigma is scaled so that its constant term is 1. A zero constant term cannot be scaled that
    // way.
    if (sigmaTildeAtZero == 0) {
      throw ChecksumException.getChecksumInstance();
    }

    int inverse = field.inverse(sigmaTildeAtZero);
    GenericGFPoly sigma = tLast.multiplyScalar(inverse);
    GenericGFPoly omega = rLast.multiplyScalar(inverse);
    return new GenericGFPoly[]{sigma, omega};
  }

  /**
   * <p>Decodes given set of received codewords, which include both data and error-correction
   * codewords. Really, this means it uses Reed-Solomon to detect and correct errors, in-place,
   * in the input.</p>
   *
   * @param received data and error-correction codewords
   * @param twoS 检验符长度 (number of error-correction codewords available)
   * @param erasures locations of erasures, may be null
   * @return number of errors corrected
   * @throws ChecksumException if decoding fails for any reason
   */
  public int decode(int[] received, int twoS, int[] erasures) throws ChecksumException {
    GenericGFPoly poly = new GenericGFPoly(field, received);
    int[] S = new int[twoS];
    boolean error = false;
    // S[twoS - i] = received(alpha^i), so S is highest power first. For example, with twoS = 4,
    // S[0] = r(alpha^4) and S[3] = r(alpha^1). All-zero syndromes mean no detected error.
    for (int i = twoS; i > 0; i--) {
      int eval = poly.evaluateAt(field.exp(i));
      S[twoS - i] = eval;
      if (eval != 0) {
        error = true;
      }
    }

    if (!error) {
      return 0;
    }

    GenericGFPoly knownErrors = field.getOne();
    if (erasures != null) {
      for (int erasure : erasures) {
        int b = field.exp(received.length - 1 - erasure);
        // Add (1 - bx) term:
        GenericGFPoly term = new GenericGFPoly(field, new int[]{field.subtract(0, b), 1});
        knownErrors = knownErrors.multiply(term);
      }
    }

    GenericGFPoly syndrome = new GenericGFPoly(field, S);

    // Euclid runs on x^twoS and the syndrome polynomial to get the locator sigma and the evaluator
    // omega.
    GenericGFPoly[] sigmaOmega = euclideanAlgorithm(field.buildMonomial(twoS, 1), syndrome, twoS);

    GenericGFPoly sigma = sigmaOmega[0];
    GenericGFPoly omega = sigmaOmega[1];

    int[] errorLocations = findErrorLocations(sigma);
    int[] errorMagnitudes = findErrorMagnitudes(omega, sigma, errorLocations);
    for (int i = 0; i < errorLocations.length; i++) {

      // The log of a location counts from the last codeword, so the array index is length-1-log. A
      // negative index lies outside the received block.
      int position = received.length - 1 - field.log(errorLocations[i]);
      if (position < 0) {
        throw ChecksumException.getChecksumInstance();
      }

      // Corrects the codeword in place in the caller's array.
      received[position] = this.field.subtract(received[position], errorMagnitudes[i]);
    }
    return errorLocations.length;
  }

}

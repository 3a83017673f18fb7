package com.telnedor;

/**
 * Radix-2 fast Fourier transform of n points (n a power of two), in place: x holds the real
 * parts and y the imaginary parts, on entry the signal and on return its spectrum.
 */
public class FFT {

	int n;
	// TABLAS DE COSENOS Y SENOS
	double[] cos, sin;

	public FFT(int ar_n) {
		n = ar_n;
		cos = new double[n / 2];
		sin = new double[n / 2];
		for (int la_i = 0; la_i < n / 2; la_i++) {
			cos[la_i] = Math.cos(-2 * Math.PI * la_i / n);
			sin[la_i] = Math.sin(-2 * Math.PI * la_i / n);
		}
	}

	public void fft(double[] x, double[] y) {
		// REORDENAR POR INVERSIÓN DE BITS
		for (int la_i = 1, la_j = 0; la_i < n; la_i++) {
			int la_bit = n >> 1;
			for (; (la_j & la_bit) != 0; la_bit >>= 1) la_j ^= la_bit;
			la_j |= la_bit;
			if (la_i < la_j) {
				double la_t = x[la_i]; x[la_i] = x[la_j]; x[la_j] = la_t;
				la_t = y[la_i]; y[la_i] = y[la_j]; y[la_j] = la_t;
			}
		}
		// MARIPOSAS
		for (int la_tam = 2; la_tam <= n; la_tam <<= 1) {
			int la_mitad = la_tam / 2, la_paso = n / la_tam;
			for (int la_ini = 0; la_ini < n; la_ini += la_tam) {
				for (int la_k = 0; la_k < la_mitad; la_k++) {
					int la_a = la_ini + la_k, la_b = la_a + la_mitad;
					double la_c = cos[la_k * la_paso], la_s = sin[la_k * la_paso];
					double la_tr = x[la_b] * la_c - y[la_b] * la_s;
					double la_ti = x[la_b] * la_s + y[la_b] * la_c;
					x[la_b] = x[la_a] - la_tr;
					y[la_b] = y[la_a] - la_ti;
					x[la_a] += la_tr;
					y[la_a] += la_ti;
				}
			}
		}
	}
}

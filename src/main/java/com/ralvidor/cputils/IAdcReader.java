/*
 * Contract for an ADC channel reader, with codes for modes and channels.
 */
package com.ralvidor.cputils;

public interface IAdcReader {

    public static int ADC_MODE_NONE  = 0;
    public static int ADC_MODE_RAW = 1;
    /**
     * Chained codes: RAW 1, CURRENT 2, VOLT_5V 3, VOLT_12V 4, VOLT_24V 5; NONE is 0.
     */
    public static int ADC_MODE_CURRENT = ADC_MODE_RAW + 1;
    public static int ADC_MODE_VOLT_5V = ADC_MODE_CURRENT + 1;    //V
    public static int ADC_MODE_VOLT_12V = ADC_MODE_VOLT_5V + 1;   //V
    public static int ADC_MODE_VOLT_24V = ADC_MODE_VOLT_12V + 1;  //V

    public static int ADC_A = 0;
    /**
     * Channels ADC_A to ADC_D are 0 to 3.
     */
    public static int ADC_B = ADC_A + 1;
    public static int ADC_C = ADC_B + 1;
    public static int ADC_D = ADC_C + 1;

    public int getChannel();

    public int getMode();

    public void setValueChangedListener(CommonSensorListener listener);
}

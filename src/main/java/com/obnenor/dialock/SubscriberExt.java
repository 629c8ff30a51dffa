package com.obnenor.dialock;

public class SubscriberExt {
    public Boolean localOnline = false;
    public Boolean globalOnline = false;
    public Boolean serverOnline = false;
    public SubscriberGet subscriber = new SubscriberGet();
    /**
     * Both clocks start at construction. So resetPingStatus reports online for the first seconds,
     * even before any ping.
     */
    private long lastTimeLc = System.currentTimeMillis();
    private long lastTimeGl = System.currentTimeMillis();


    public void setServerOnline(boolean flag) // один таймер - один паинг на период.
    {

        serverOnline = flag;
    }

    public void setLocalPing() // один таймер - один паинг на период.
    {

        localOnline = true;
        lastTimeLc = System.currentTimeMillis();

    }
    public void setGlobalPing() // один таймер - один паинг на период.
    {
        globalOnline = true;
        lastTimeGl = System.currentTimeMillis();
    }

    /**
     * The flags come only from elapsed whole seconds. A ping 4.9 s ago gives period 4, still
     * online; at 5.0 s it gives 5, offline. This can set a flag back to true after setToFalse.
     */
    public void resetPingStatus() // если с последнего паинга прошло больше 4 сек - нет пинга , и надо сбросить статус в нет
    {

        if (period(lastTimeLc) > 4)
            localOnline = false;
        else   localOnline = true;

            if (period(lastTimeGl) > 4)
            globalOnline = false;
            else  globalOnline = true;

    }

    private int period(long lastTime)   //получаем время с последней корависпонденции  в секундах
    {
        long currTime = System.currentTimeMillis();
        // Integer division truncates: 4999 ms counts as 4 seconds.
        return (int) (( currTime - lastTime ) / 1000);
    }

    /**
     * 0 clears local, 1 clears global, 2 clears both. Any other value changes nothing.
     */
    public void setToFalse( byte selConnection) { //для отметки о неудачной посылке юдп00/01/02

        switch (selConnection) {    //// нет соединения сбрасываем по типу соединения
            case 0:
                localOnline = false;
                break;
            case 1:
                globalOnline = false;
                break;
            case 2:
                localOnline = false;
                globalOnline = false;
                break;

        }
    }

}

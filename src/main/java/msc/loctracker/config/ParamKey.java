package msc.loctracker.config;

public enum ParamKey {

    WEIGHT("weight"), // Вес груза
    VOLUME("volume"), // Объем груза
    QUANTITY("quantity"), //Количество мест
    OPEN_FROM("openFrom"), // Время открытия точки
    OPEN_TO("openTo"), // Время закрытия точки
    SERVICE_TIME("serviceTime"), // Время на обслуживание точки
    BARCODE("barcode"),
    CLIENT_SIGNATURE("signature"),
    BOOLEAN_MARK("booleanMark"),

    CARGO_PIC("cargoPic"), // Изображение груза #1
    CARGO_PIC2("cargoPic2"), // Изображение груза #2
    CUSTOMER_NAME("customerName"), // Имя заказчика
    CUSTOMER_CODE("customerCode"), // Код заказчика
    CUSTOMER_PHONE("customerPhone"), // Телефон Заказчика
    CUSTOMER_EMAIL("customerEmail"), // Email Заказчика
    COMMENT("comment"), // Комментарий
    COMMENT_FROM_DRIVER("comment_d"), // Комментарий водителя
    COMMENT_FROM_LOGIST("comment_l"), // Комментарий логиста
    PACKAGE_PIC1("pck_pic1"),

    DELIVERY_STATUS("deliveryStatus"), // Статус выполнения заказа
    DELIVERY_PROBLEMS("problemsInfo"), // Информация о проблемах

    /**
     * LocationHelper reads the LOCATION_* keys to rebuild a client. That happens only when
     * LOCATION_SOURCE holds exactly "CLIENT".
     */
    LOCATION_LAT("location_lat"),
    LOCATION_LNG("location_lng"),
    LOCATION_COUNTRY("location_country"),
    LOCATION_DISTRICT("location_district"),
    LOCATION_STREET("location_street"),
    LOCATION_HOUSE("location_house"),
    LOCATION_ROOM("location_room"),
    LOCATION_POST("location_post"),
    LOCATION_COMMENT("location_comment"),
    LOCATION_NAME("location_name"),
    LOCATION_SYNCH_ID("location_synch_id"),
    LOCATION_TERRITORY("location_territory"),
    LOCATION_UPDATED("location_updated"),
    LOCATION_ID("location_id"),
    LOCATION_SOURCE("location_source"),

    /**
     * LocationHelper writes this as a hidden boolean attribute.
     */
    PROBLEM_MARK("problem_mark");


    /**
     * Stored as the attribute tag. Changing a string stops lookups from matching attributes
     * already saved or received under the old key.
     */
    public final String key;

    private ParamKey(String key) {
        this.key = key;
    }

}

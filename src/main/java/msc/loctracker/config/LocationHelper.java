/*
 * Static helpers that read and write location data and a problem mark kept as tagged attributes in
 * an ItemGroup. formatAddress and getCoordinates turn location attributes into display text and a
 * latitude/longitude pair. buildLocation turns them into a Client only when the group declares a
 * client definition. readProblemMark and writeProblemMark keep a hidden boolean flag in the same
 * group. DeliveryStop and OrderParser call these methods on a stop's attribute group.
 */
package msc.loctracker.config;

import java.util.Date;

import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeType;
import msc.loctracker.json.ItemGroup;
import msc.loctracker.json.SyncStatus;
import msc.loctracker.client.Address;
import msc.loctracker.client.Client;
import msc.loctracker.client.ClientCopy;

public abstract class LocationHelper {

    public static String formatAddress(ItemGroup<Attribute> params) {
        // Parts are joined in the fixed order street, house, room, district, country, and a
        // separator is added only when something precedes the part: street "Main", house "5", room
        // "12" and country "X" give "Main 5-12, X", while room alone gives "12"; the result is
        // empty when no part is set.
        StringBuilder builder = new StringBuilder();

        // street
        String str;
        // Each value is cast to String, so a non-text value under one of these keys throws
        // ClassCastException.
        str = (String) params.getItemValue(ParamKey.LOCATION_STREET.key, null);
        if (str != null)
            builder.append(str);

        //
        // house
        str = (String) params.getItemValue(ParamKey.LOCATION_HOUSE.key, null);
        if (str != null) {
            if (builder.length() > 0)
                builder.append(" ");
            builder.append(str);
        }

        //
        // room
        str = (String) params.getItemValue(ParamKey.LOCATION_ROOM.key, null);
        if (str != null) {
            if (builder.length() > 0)
                builder.append("-");
            builder.append(str);
        }

        //
        // district
        str = (String) params.getItemValue(ParamKey.LOCATION_DISTRICT.key, null);
        if (str != null) {
            if (builder.length() > 0)
                builder.append(", ");
            builder.append(str);
        }

        //
        // country
        str = (String) params.getItemValue(ParamKey.LOCATION_COUNTRY.key, null);
        if (str != null) {
            if (builder.length() > 0)
                builder.append(", ");
            builder.append(str);
        }

        return builder.toString();
    }

    public static Client buildLocation(ItemGroup<Attribute> params) {
        if (params == null)
            return null;

        String source = null;
        Attribute sourceP = params.findItemByTag(ParamKey.LOCATION_SOURCE.key);
        if (sourceP != null)
            source = sourceP.getTextValue();

        // Only a group whose location_source text is exactly "CLIENT" describes a client; any
        // other or missing source returns null, so the stop gets no linked location.
        if (source != null && source.equals("CLIENT")) {
            // client definition
            Double lat = null;
            Attribute latP = params.findItemByTag(ParamKey.LOCATION_LAT.key);
            if (latP != null)
                lat = latP.getNumericValue();

            Double lng = null;
            Attribute lngP = params.findItemByTag(ParamKey.LOCATION_LNG.key);
            if (lngP != null)
                lng = lngP.getNumericValue();

            String name = null;
            Attribute nameP = params.findItemByTag(ParamKey.LOCATION_NAME.key);
            if (nameP != null)
                name = nameP.getTextValue();

            String comment = null;
            Attribute commentP = params.findItemByTag(ParamKey.LOCATION_COMMENT.key);
            if (commentP != null)
                comment = commentP.getTextValue();

            String country = null;
            Attribute countryP = params.findItemByTag(ParamKey.LOCATION_COUNTRY.key);
            if (countryP != null)
                country = countryP.getTextValue();

            String district = null;
            Attribute districtP = params.findItemByTag(ParamKey.LOCATION_DISTRICT.key);
            if (districtP != null)
                district = districtP.getTextValue();

            String street = null;
            Attribute streetP = params.findItemByTag(ParamKey.LOCATION_STREET.key);
            if (streetP != null)
                street = streetP.getTextValue();

            String house = null;
            Attribute houseP = params.findItemByTag(ParamKey.LOCATION_HOUSE.key);
            if (houseP != null)
                house = houseP.getTextValue();

            String room = null;
            Attribute roomP = params.findItemByTag(ParamKey.LOCATION_ROOM.key);
            if (roomP != null)
                room = roomP.getTextValue();


            String synchId = null;
            Attribute synchIdP = params.findItemByTag(ParamKey.LOCATION_SYNCH_ID.key);
            if (synchIdP != null)
                synchId = synchIdP.getTextValue();

            String territory = null;
            int territoryId = 0;
            {
                Attribute territoryP = params.findItemByTag(ParamKey.LOCATION_TERRITORY.key);
                if (territoryP != null)
                    territory = territoryP.getTextValue();

                // A numeric territory becomes territoryId and the name is cleared, so "17" gives
                // id 17 and no name, while "North" stays the name with id 0; a missing territory
                // makes parseInt throw on null, which is caught and leaves both empty.
                try {
                    territoryId = Integer.parseInt(territory);
                    territory = null;
                } catch (Exception e) {
                    // not a number, keep it as the territory name
                }
            }

            // The id stays -1 when location_id is absent; otherwise it is read through the
            // attribute's date value.
            long id = -1;
            {
                Attribute idP = params.findItemByTag(ParamKey.LOCATION_ID.key);
                if (idP != null && idP.getDateValue() != null)
                    id = idP.getDateValue();
            }

            // The current time is passed as the Client constructor's last argument, and the result
            // is wrapped in a ClientCopy so the modified time can be set before toClient produces
            // the returned object.
            ClientCopy client = new ClientCopy(new Client(id, lat, lng, name, comment, new Address(
                    country, district, street, house, room),
                    territory, territoryId,
                    synchId, new Date()));

            {   // client time components
                Long updated = null;
                Attribute updatedP = params.findItemByTag(ParamKey.LOCATION_UPDATED.key);
                // location_updated is read as epoch milliseconds, with its numeric value truncated
                // to a long; when it is absent, the modified time is set to null.
                if (updatedP != null && updatedP.getNumericValue() != null)
                    updated = updatedP.getNumericValue().longValue();

                client.setModified(updated != null ? new Date(updated) : null);
            }

            return client.toClient();

        } else {
            // no new client definition
            return null;
        }
    }

    public static Double[] getCoordinates(ItemGroup<Attribute> params) {
        // Always two entries, latitude then longitude, each null when its attribute is missing;
        // params must be non-null.
        Double[] coords = new Double[2];

        // lat lng
        Attribute latP = params.findItemByTag(ParamKey.LOCATION_LAT.key);
        Attribute lngP = params.findItemByTag(ParamKey.LOCATION_LNG.key);

        coords[0] = latP != null ? latP.getNumericValue() : null;
        coords[1] = lngP != null ? lngP.getNumericValue() : null;

        return coords;
    }

    public static boolean readProblemMark(ItemGroup<Attribute> params, boolean failOnEmpty) {
        Attribute problemP = params.findItemByTag(ParamKey.PROBLEM_MARK.key);
        // A missing or empty mark returns the caller's default, failOnEmpty.
        if (problemP == null || problemP.isEmpty())
            return failOnEmpty;

        return problemP.getBooleanValue();
    }

    /**
     * The ok argument is written as the mark's value, so DeliveryStop.markProblem passes true and
     * clearProblem passes false.
     */
    public static void writeProblemMark(boolean ok, ItemGroup<Attribute> params) {
        Attribute problemP = params.findItemByTag(ParamKey.PROBLEM_MARK.key);
        // On first write, a hidden BOOLEAN attribute is appended to the group's item list; because
        // it is hidden, SyncSnapshot.matchesParams skips it when ignoring flagged items.
        if (problemP == null) {
            problemP = new Attribute();
            problemP.setTag(ParamKey.PROBLEM_MARK.key);
            problemP.setType(AttributeType.BOOLEAN);
            problemP.setHidden(true);
            problemP.setData(Boolean.valueOf(ok));
            params.getItems().add(problemP);
        } else {
            problemP.setData(Boolean.valueOf(ok));
        }

        // Both paths mark the attribute out of sync, even when the value is unchanged.
        problemP.setStatus(SyncStatus.OUT_OF_SYNCH);
    }
}

/*
 * Gson-mapped base reply whose top-level keys start with '$'; subclasses add further fields.
 * Summary holds counts and errors, and Streams holds the lists of new and updated streams.
 */
package com.beldalin.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;
import lombok.Getter;

@Data
public class ACBaseResponse {

    @SerializedName("$umid")
    public String umid;

    @SerializedName("$summary")
    public Summary summary;

    @SerializedName("$streams")
    public Streams streams;

    @Getter
    public static class Summary {
        @SerializedName("total")
        public int total;

        @SerializedName("vote")
        public int vote;

        @SerializedName("commit")
        public int commit;

        /**
         * Typed as Object, so Gson keeps whatever JSON shape arrives as generic maps, lists or
         * primitives.
         */
        @SerializedName("errors")
        public Object errors;
    }

    @Getter
    public static class Stream {
        @SerializedName("id")
        public String id;

        @SerializedName("name")
        public String name;
    }

    @Getter
    public static class Streams {
        /**
         * 'new' is a Java keyword, hence the different field name.
         */
        @SerializedName("new")
        public List<Stream> newStreams;

        @SerializedName("updated")
        public List<Stream> updated;
    }
}

/*
 * Searches a timetable for journeys between sets of origin and destination stops: direct rides,
 * rides with one change and rides with two changes. Every accepted journey goes to a
 * TrackSearchTask through publishTrack. process stores the query that every other method reads,
 * then runs the direct search, the one-change search and, only when no direct journey was
 * published, the two-change search twice with different mode values. Each multi-leg search first
 * narrows transfer stops using neighbour stops read from a BinaryInput, then chains legs outward
 * from the query's fixed end: forward queries use arrival plus changeTime, backward queries use
 * departure minus changeTime. Repeated trip combinations are suppressed with pair or triple keys,
 * and results are filtered against the query's reference time.
 */
package com.jaltevik;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// wyszukuje polaczenia bezposrednie, z jedna i z dwiema przesiadkami i przekazuje je do zadania
public class TrackFinder {

    /**
     * Replaced on every process call and read by all search and build methods, so it must be set
     * through process before any of them is called.
     */
    public TrackQuery query;
    /**
     * Receives each accepted journey through publishTrack; the two-change builders also poll its
     * isCancelled between line iterations.
     */
    public TrackSearchTask sink;


    /**
     * Only the sink is fixed here; the query arrives later through process.
     */
    public TrackFinder(TrackSearchTask sink) {
        this.sink = sink;
    }


    /**
     * The one-change result is ignored, so only a published direct journey suppresses the
     * two-change search, which then runs with mode 1 and afterwards mode 0 against the same sink.
     * Always returns null.
     */
    public Void process(TrackQuery query) {
        this.query = query;
        boolean found = false;
        if (query.searchDirect) found = findDirectTracks(2);
        if (query.searchOneChange) findOneChangeTracks(2);
        if (query.searchTwoChanges && !found) {
            findTwoChangeTracks(1);
            findTwoChangeTracks(0);
        }
        return null;
    }


    /**
     * Returns true if at least one direct journey passed the time filter and was published. Lines
     * are first narrowed to those serving some origin and some destination, then each origin and
     * destination pair is tried for each of those lines.
     */
    public final boolean findDirectTracks(int mode) {


        HashSet<Line> originLines = new HashSet<>();
        HashSet<Line> destinationLines = new HashSet<>();

        //tworzymy zbiory linii dla mo¿liwych wykejœæ i wejœæ
        for (TrackEndpoint in : query.origins) {
            originLines.addAll(in.stop.getLines());
        }
        for (TrackEndpoint out : query.destinations) {
            destinationLines.addAll(out.stop.getLines());
        }
        //pozostawiamy linie nale¿¹ce do obu zbiorów, reszta siê uciê¿a
        originLines.retainAll(destinationLines);

        boolean result = false;
        for (Line line : originLines) {
            //iterujemy przez zbiory wejœæ i spisuemy te, które s¹ na danej linii
            for (int p = 0; p < query.origins.size(); p++) {
                //przegl¹damy wszystkie mo¿liwe wyjœcia
                Stop in = query.origins.get(p).stop;
                for (int k = 0; k < query.destinations.size(); k++) {
                    Stop out = query.destinations.get(k).stop;
                    // Needed because the intersection is taken over whole sets, not per pair: a
                    // line serving origin A and destination D is in the set, yet may not serve
                    // origin B, so pair B to D must be skipped for it.
                    if (in.hasLine(line) && out.hasLine(line)) {
                        // For example searchTime 480 with origin offset 5 searches forward from
                        // 485; backward with destination offset 5 searches against 475.
                        int time = query.searchTime;
                        int ofs_a = query.origins.get(p).offset;
                        int ofs_b = query.destinations.get(k).offset;
                        //dla podrzó¿y do przodu u¿ywamy offsetu wejœcia, wiêc poprawka na offset wejœcia jest od razu w czasie startowym
                        //w przypadku podró¿y wstecz u¿ywamy offsetu wyjœcia, wiêc poprawkê robimy za czas koñcowy (ucieszny czas max_arrival)
                        if (query.forward) time = time + ofs_a;
                        if (!query.forward) time = time - ofs_b;
                        // Both raw offsets are still passed to find alongside the adjusted time,
                        // and mode is forwarded unchanged.
                        for (TrackSegment track : TrackSegment.find(query.timetable, line, in, out, query.days, time, query.forward, query.origins.get(p).offset, query.destinations.get(k).offset, mode)) {
                            TrackBase t = new SingleChangeTrack(track, query);
                            if (query.forward) {
                                // Keeps departures less than 180 after the reference time, e.g.
                                // reference 480 and departure 650 give 170 and are published,
                                // while 660 gives 180 and is dropped; earlier departures give
                                // negative differences and also pass.
                                if (t.getDepartureTime() - query.getReferenceTime() < 180) {
                                    // Direct journeys are published with zero progress and zero
                                    // count.
                                    sink.publishTrack(t, 0, 0, query);
                                    result = true;
                                }
                            } else {
                                // Backward keeps arrivals inside the closed window from reference
                                // minus 60 to reference, e.g. with reference 600 arrivals 540
                                // through 600 pass.
                                if ((t.getArrivalTime() >= query.getReferenceTime() - 60) && (t.getArrivalTime() <= query.getReferenceTime())) {
                                    sink.publishTrack(t, 0, 0, query);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Transfer stops are those that are a next stop of some origin and also a previous stop of
     * some destination; the forward or backward builder then does the timetable lookups. The
     * BinaryInput serves only these neighbour lookups and is closed in finally after the builder
     * has returned.
     */
    public final boolean findOneChangeTracks(int mode) {
        BinaryInput bi = null;
        try {
            bi = query.timetable.openInput();
            bi.rewind();

            HashSet<Stop> from_p = new HashSet<>();
            for (TrackEndpoint p : query.origins) {
                from_p.addAll(p.stop.getNextStops(bi));
            }
            // Origins are removed only after the union is complete, so an origin that is also a
            // next stop of another origin is excluded as a transfer too.
            for (TrackEndpoint p : query.origins) from_p.remove(p.stop);

            HashSet<Stop> to_p = new HashSet<>();
            for (TrackEndpoint p : query.destinations) {
                to_p.addAll(p.stop.getPreviousStops(bi));
            }
            // Same rule on the destination side: no destination stop can serve as a transfer.
            for (TrackEndpoint p : query.destinations) to_p.remove(p.stop);

            // przystanki przesiadkowe osiagalne z poczatku i prowadzace do celu
            HashSet<Stop> common = new HashSet<>(from_p);
            common.retainAll(to_p);

            // Logs origins times destinations times transfers, e.g. 2 origins, 3 destinations and
            // 10 transfers log 60.
            Log.i("NG", "Liczba kombinacji: " + query.origins.size() * query.destinations.size() * common.size());
            if (query.forward) {
                return buildOneChangeTracksForward(common, mode);
            } else {
                return buildOneChangeTracksBackward(common, mode);
            }
        } catch (IOException e) {
            // The IOException is replaced by a RuntimeException that carries no message or cause.
            throw new RuntimeException();
        } finally {
            bi.close();
        }
    }

    /**
     * Phase one collects every final leg from a transfer stop into a destination; phase two
     * searches, for each final leg, a first leg from an origin into that leg's start stop on a
     * different line. Returns true if at least one journey was published.
     */
    public final boolean buildOneChangeTracksBackward(HashSet<Stop> transfers, int mode) {
        List<TrackSegment> acrossTracks = new ArrayList<>();
        for (int p = 0; p < query.destinations.size(); p++) {
            Stop out = query.destinations.get(p).stop;
            for (Stop in : transfers) {
                for (Line route : out.getLines()) {
                    if (out.hasLine(route) && in.hasLine(route)) {
                        // The destination offset is taken off the search time, e.g. searchTime 600
                        // and offset 4 give 596.
                        int time = query.searchTime - query.destinations.get(p).offset;
                        for (TrackSegment track : TrackSegment.find(query.timetable, route, in, out, query.days, time, query.forward, 0, query.destinations.get(p).offset, mode)) {
                            acrossTracks.add(track);
                        }
                    }
                }
            }
        }

        // do kazdego segmentu koncowego dobieramy segment z przystanku poczatkowego
        int progress = 0;
        int series = 0;
        // Keys of published trip pairs; a key is added only on publication, so a pair rejected by
        // the time window can still be tried through another origin or route.
        HashSet<TrackPairKey> exits = new HashSet<>();
        boolean result = false;
        // Fixed before the loop as the denominator of the progress percentage; the loop body only
        // runs when it is non-zero.
        int acrossedSize = acrossTracks.size();

        for (TrackSegment across : acrossTracks) {
            progress++;
            Stop mid = across.from;
            for (TrackEndpoint p : query.origins) {
                Stop in = p.stop;
                for (Line route : mid.getLines()) {
                    // Skips the final leg's own line, so the two legs always use different lines.
                    if (across.getLine().equals(route))
                        continue;
                    if (mid.hasLine(route) && in.hasLine(route)) {
                        // The first leg must fit before the final leg's departure minus
                        // changeTime, e.g. departure 600 and changeTime 3 give 597.
                        int d = across.getDepartureTime() - query.changeTime;
                        for (TrackSegment line : TrackSegment.find(query.timetable, route, in, mid, query.days, d, query.forward, p.offset, 0, mode)) {
                            TrackPairKey signature = TrackPairKey.of(line.trip.id, across.trip.id);
                            // The same trip pair can be reached through several origins or routes;
                            // the key publishes it only once. Pairs with a wait of more than maxWait
                            // at the change are dropped.
                            if (!exits.contains(signature) && query.maxWait >= across.getDepartureTime() - line.getArrivalTime()) {
                                // Rejects pairs where the final leg passes the first leg's start
                                // stop or the first leg passes the final leg's end stop.
                                if (!across.passes(line.from)) {
                                    if (!line.passes(across.to)) {
                                        TrackBase complex = new OneChangeTrack(line, across, query);
                                        // Same closed arrival window as the backward direct
                                        // search.
                                        if ((complex.getArrivalTime() >= query.getReferenceTime() - 60) && (complex.getArrivalTime() <= query.getReferenceTime())) {
                                            exits.add(signature);
                                            // Share of final legs handled so far; integer division
                                            // turns 3 of 8 into 37.
                                            series = (progress * 100) / acrossedSize;
                                            sink.publishTrack(complex, series, 0, query);
                                            result = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    } // buildOneChangeTracksBackward


    /**
     * Phase one collects first legs from each origin to a transfer stop; phase two extends each
     * with a second leg on another line from its end stop to a destination. Returns true if at
     * least one journey was published.
     */
    public final boolean buildOneChangeTracksForward(HashSet<Stop> transfers, int mode) {
        List<TrackSegment> acrossTracks = new ArrayList<>();

        for (int p = 0; p < query.origins.size(); p++) {
            Stop in = query.origins.get(p).stop;
            for (Stop out : transfers) {
                for (Line route : in.getLines()) {
                    if (in.hasLine(route) && out.hasLine(route)) {
                        int time = query.searchTime + query.origins.get(p).offset;
                        // With searchTime 480 and maxWait 30, first legs departing at 510 or later
                        // are dropped by the check below.
                        for (TrackSegment track : TrackSegment.find(query.timetable, route, in, out, query.days, time, query.forward, query.origins.get(p).offset, 0, mode)) {
                            // odrzucamy segmenty odjezdzajace po uplywie maksymalnego oczekiwania
                            if (track.getDepartureTime() < query.searchTime + query.maxWait) {
                                acrossTracks.add(track);
                            }
                        }
                    }
                }
            }
        }

        // Logs how many first legs survived the departure filter.
        Log.i("NG", "Segment\u00f3w pocz\u0105tkowych: " + acrossTracks.size());

        //utworzylismy liste sztuk liniowych konczacych sie w polanczeniu ze zbiorem acrossed
        int progress = 0;
        int series = 0;
        // Pair keys in first-leg then second-leg order; as in the backward builder, a key is added
        // only when its journey is published.
        HashSet<TrackPairKey> exits = new HashSet<>();
        boolean result = false;
        int acrossedSize = acrossTracks.size();


        for (TrackSegment across : acrossTracks) {
            progress++;
            Stop mid = across.to; //punkt przestawialnia
            for (TrackEndpoint p : query.destinations) {
                Stop out = p.stop;
                for (Line route : mid.getLines()) {
                    // Skips the first leg's own line, so the change always switches lines.
                    if (across.getLine().equals(route))
                        continue;
                    if (mid.hasLine(route) && out.hasLine(route)) {
                        // Second legs are searched from arrival plus changeTime, e.g. arrival 520
                        // and changeTime 3 give 523.
                        int d = across.getArrivalTime() + query.changeTime;
                        // Direction is passed as literal true; within this class the builder is
                        // only called from findOneChangeTracks for forward queries.
                        for (TrackSegment line : TrackSegment.find(query.timetable, route, mid, out, query.days, d, true, 0, p.offset, mode)) {
                            TrackPairKey signature = TrackPairKey.of(across.trip.id, line.trip.id);
                            // Wait is second-leg departure minus first-leg arrival, e.g. 523 minus
                            // 520 is 3, and must not exceed maxWait.
                            if (!exits.contains(signature) && query.maxWait >= line.getDepartureTime() - across.getArrivalTime()) {
                                // Rejects second legs that pass the first leg's start and first
                                // legs that pass the second leg's end.
                                if (!line.passes(across.from)) {
                                    if (!across.passes(line.to)) {
                                        TrackBase complex = new OneChangeTrack(across, line, query);
                                        // Same departure filter as forward direct journeys: less
                                        // than 180 after the reference time.
                                        if (complex.getDepartureTime() - query.getReferenceTime() < 180) {
                                            exits.add(signature);
                                            series = (progress * 100) / acrossedSize;
                                            sink.publishTrack(complex, series, 0, query);
                                            result = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    } // buildOneChangeTracksForward


    /**
     * First transfers are next stops of origins, second transfers are previous stops of
     * destinations, and each set is narrowed to stops linked by one hop to the other set. The same
     * BinaryInput is passed on to the builder, which keeps reading from it; finally closes it only
     * after the builder has returned.
     */
    public final boolean findTwoChangeTracks(int mode) {
        BinaryInput bi = null;
        try {
            bi = query.timetable.openInput();
            bi.rewind();

            HashSet<Stop> from_p = new HashSet<>();
            for (TrackEndpoint p : query.origins) {
                from_p.addAll(p.stop.getNextStops(bi));
            }
            for (TrackEndpoint p : query.origins) from_p.remove(p.stop);


            HashSet<Stop> to_p = new HashSet<>();
            for (TrackEndpoint p : query.destinations) {
                to_p.addAll(p.stop.getPreviousStops(bi));
            }
            for (TrackEndpoint p : query.destinations) to_p.remove(p.stop);

            // zostawiamy tylko pary przystankow przesiadkowych polaczone bezposrednio
            HashSet<Stop> reachedFromFirst = new HashSet<>();
            for (Stop stop : from_p) {
                reachedFromFirst.addAll(stop.getNextStops(bi));
            }
            // to_p is narrowed against the full from_p first; from_p is then narrowed against the
            // already narrowed to_p, so a first transfer survives only if one of its previous-stop
            // links reaches a surviving second transfer.
            to_p.retainAll(reachedFromFirst);
            HashSet<Stop> reachingLast = new HashSet<>();
            for (Stop stop : to_p) {
                reachingLast.addAll(stop.getPreviousStops(bi));
            }
            from_p.retainAll(reachingLast);

            if (query.forward) {
                return buildTwoChangeTracksForward(bi, from_p, to_p, mode);
            } else {
                return buildTwoChangeTracksBackward(bi, from_p, to_p, mode);
            }
        } catch (IOException e) {
            throw new RuntimeException();
        } finally {
            bi.close();
        }
    } // findTwoChangeTracks


    /**
     * Phase one collects final legs from a second transfer into each destination's main stop.
     * Phase two finds, for each, a middle leg from a first transfer and then a first leg from an
     * origin, each on a line not used by the later legs. Cancellation is polled in every line
     * loop: before phase two it returns false, afterwards it returns whether anything was already
     * published.
     */
    public final boolean buildTwoChangeTracksBackward(BinaryInput bi, HashSet<Stop> firstTransfers, HashSet<Stop> secondTransfers, int mode) throws IOException {
        List<TrackSegment> acrossTracks = new ArrayList<>();
        boolean result = false;

        // segmenty koncowe: z drugiego przystanku przesiadkowego do celu
        for (int p = 0; p < query.destinations.size(); p++) {
            // Destinations are replaced by their main stop here, while origins in phase two are
            // used as given.
            Stop out = query.destinations.get(p).stop.getMainStop();
            for (Stop transfer : secondTransfers) {
                for (Line route : out.getLines()) {
                    if (sink.isCancelled())
                        return false;
                    // The transfer must be a direct previous stop of the main stop, re-read from
                    // bi for each route, so bi must stay open for the whole call.
                    if (out.getPreviousStops(bi).contains(transfer) && (out.hasLine(route)) && (transfer.hasLine(route))) {
                        int time = query.searchTime;
                        int ofs_a = query.destinations.get(p).offset;
                        // ofs_a ends up holding the search time, searchTime minus the destination
                        // offset, e.g. 600 minus 4 gives 596.
                        ofs_a = time - ofs_a;

                        for (TrackSegment track : TrackSegment.find(query.timetable, route, transfer, out, query.days, ofs_a, query.forward, 0, query.destinations.get(p).offset, mode)) {
                            acrossTracks.add(track);
                        }
                    }
                }
            }
        }

        int progress = 0;
        int series = 0;
        HashSet<TrackTripleKey> exits = new HashSet<>(1000);
        int acrossedSize = acrossTracks.size();

        for (TrackSegment across : acrossTracks) {
            progress++;
            // The middle leg has to end where this final leg starts.
            Stop mid = across.from;
            for (Stop in : firstTransfers) {
                for (Line route : mid.getLines()) {
                    if (sink.isCancelled())
                        return result;

                    if ((!across.getLine().equals(route)) && (mid.hasLine(route)) && (in.hasLine(route))) {
                        // The middle leg must fit before the final leg's departure minus
                        // changeTime.
                        int d = across.getDepartureTime() - query.changeTime;
                        for (TrackSegment line : TrackSegment.find(query.timetable, route, in, mid, query.days, d, query.forward, 0, 0, mode)) {
                            // Drops middle legs whose wait before the final leg exceeds maxWait.
                            if (query.maxWait < across.getDepartureTime() - line.getArrivalTime()) continue;
                            if (!across.passes(line.from)) {
                                if (!line.passes(across.to)) {
                                    // The variable out holds an origin stop in this loop; the
                                    // first leg runs from it to the first transfer in.
                                    for (TrackEndpoint p : query.origins) {
                                        Stop out = p.stop;
                                        for (Line route2 : in.getLines()) {
                                            if (sink.isCancelled())
                                                return result;
                                            // The first leg's line must differ from both later
                                            // legs' lines.
                                            if ((across.getLine().equals(route2)) || (line.getLine().equals(route2)))
                                                continue;
                                            if ((in.hasLine(route2)) && (out.hasLine(route2))) {
                                                // The first leg must fit before the middle leg's
                                                // departure minus changeTime.
                                                int d2 = line.getDepartureTime() - query.changeTime;
                                                for (TrackSegment line2 : TrackSegment.find(query.timetable, route2, out, in, query.days, d2, query.forward, p.offset, 0, mode)) {
                                                    if (query.maxWait < line.getDepartureTime() - line2.getArrivalTime())
                                                        continue;
                                                    if (line.passes(line2.from)) continue;
                                                    if (line2.passes(line.to)) continue;
                                                    // Besides the pass checks, drops first legs ending
                                                    // where the middle or final leg ends, or starting
                                                    // where the final leg starts.
                                                    if (line2.to.equals(line.to))
                                                        continue;
                                                    if (line2.to.equals(across.to))
                                                        continue;
                                                    if (line2.from.equals(across.from))
                                                        continue;
                                                    TrackTripleKey signature = TrackTripleKey.of(line2.trip.id, line.trip.id, across.trip.id);
                                                    // A null key is skipped without publishing.
                                                    if (signature == null) continue;
                                                    if (!exits.contains(signature)) {
                                                        TrackBase complex = new TrackItemTwoChanges(line2, line, across, query);
                                                        if ((complex.getArrivalTime() >= query.getReferenceTime() - 60) && (complex.getArrivalTime() <= query.getReferenceTime())) {
                                                            // Floating-point division then truncation, e.g. 1 of
                                                            // 3 gives 33; the exits.size() passed below counts
                                                            // journeys published so far in this call.
                                                            series = (int) (progress * 100.0 / acrossedSize);
                                                            exits.add(signature);
                                                            sink.publishTrack(complex, series, exits.size(), query);
                                                            result = true;
                                                        }

                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    } // buildTwoChangeTracksBackward


    /**
     * Mirror of the backward builder: first legs run from each origin's main stop to a first
     * transfer, middle legs from there to a second transfer, and last legs on to a destination,
     * each on a line not used before it. Cancellation is polled the same way.
     */
    public final boolean buildTwoChangeTracksForward(BinaryInput bi, HashSet<Stop> firstTransfers, HashSet<Stop> secondTransfers, int mode) throws IOException {
        List<TrackSegment> acrossTracks = new ArrayList<>();
        boolean result = false;

        for (int p = 0; p < query.origins.size(); p++) {
            // Origins are replaced by their main stop here, while destinations in phase two are
            // used as given.
            Stop in = query.origins.get(p).stop.getMainStop();
            for (Stop transfer : firstTransfers) {
                for (Line route : in.getLines()) {
                    if (sink.isCancelled())
                        return false;
                    // The transfer must be a direct next stop of the origin's main stop, read from
                    // bi, which must still be open.
                    if (in.getNextStops(bi).contains(transfer) && (in.hasLine(route)) && (transfer.hasLine(route))) {
                        int time = query.searchTime;
                        int ofs_a = query.origins.get(p).offset;
                        // ofs_a ends up holding the search time, searchTime plus the origin
                        // offset, e.g. 480 plus 5 gives 485.
                        ofs_a = time + ofs_a;

                        for (TrackSegment track : TrackSegment.find(query.timetable, route, in, transfer, query.days, ofs_a, true, query.origins.get(p).offset, 0, mode)) {
                            acrossTracks.add(track);
                        }
                    }
                }
            }
        }

        //utworzylismy liste sztuk liniowych konczacych sie w polanczeniu ze zbiorem acrossed
        int progress = 0;
        int series = 0;
        HashSet<TrackTripleKey> exits = new HashSet<>(1000);
        int acrossedSize = acrossTracks.size();

        for (TrackSegment across : acrossTracks) {
            progress++;
            Stop mid = across.to;
            for (Stop out : secondTransfers) {
                for (Line route : mid.getLines()) {
                    if (sink.isCancelled())
                        return result;

                    if ((!across.getLine().equals(route)) && (mid.hasLine(route)) && (out.hasLine(route))) {
                        // Middle legs are searched from the first leg's arrival plus changeTime.
                        for (TrackSegment line : TrackSegment.find(query.timetable, route, mid, out, query.days, across.getArrivalTime() + query.changeTime, true, 0, 0, mode)) {
                            // Drops middle legs whose wait after the first leg exceeds maxWait.
                            if (query.maxWait < line.getDepartureTime() - across.getArrivalTime()) continue;
                            if (!line.passes(across.from)) {
                                if (!across.passes(line.to)) {
                                    // The last leg starts from the stop where the middle segment
                                    // actually ends, read from the segment itself.
                                    Stop out2 = line.to;
                                    for (TrackEndpoint p : query.destinations) {
                                        Stop in2 = p.stop;
                                        for (Line route2 : out2.getLines()) {
                                            if (sink.isCancelled())
                                                return result;
                                            if ((across.getLine().equals(route2)) || (line.getLine().equals(route2)))
                                                continue;
                                            if ((out2.hasLine(route2)) && (in2.hasLine(route2))) {
                                                // Last legs are searched from the middle leg's
                                                // arrival plus changeTime.
                                                for (TrackSegment line2 : TrackSegment.find(query.timetable, route2, out2, in2, query.days, line.getArrivalTime() + query.changeTime, true, 0, p.offset, mode)) {
                                                    if (query.maxWait < line2.getDepartureTime() - line.getArrivalTime())
                                                        continue;
                                                    // Rejects any leg that passes an earlier leg's start
                                                    // or reaches a later leg's end. Also rejects a first
                                                    // leg that ends where the middle or last leg ends,
                                                    // or starts where the last leg starts.
                                                    if (line2.passes(line.from)) continue;
                                                    if (line.passes(line2.to)) continue;
                                                    if (line2.passes(across.from)) continue;
                                                    if (across.passes(line2.to)) continue;
                                                    if (across.to.equals(line.to))
                                                        continue;
                                                    if (across.to.equals(line2.to))
                                                        continue;
                                                    if (across.from.equals(line2.from))
                                                        continue;
                                                    TrackTripleKey signature = TrackTripleKey.of(across.trip.id, line.trip.id, line2.trip.id);
                                                    if (signature == null) continue;
                                                    if (!exits.contains(signature)) {
                                                        TrackBase complex = new TrackItemTwoChanges(across, line, line2, query);
                                                        // Same departure filter as the other forward
                                                        // searches: less than 180 after the reference time.
                                                        if (complex.getDepartureTime() - query.getReferenceTime() < 180)
                                                        {
                                                            series = (int) (progress * 100.0 / acrossedSize);
                                                            exits.add(signature);
                                                            // Progress is the share of first legs handled; the
                                                            // count is the number of journeys published so far
                                                            // in this call.
                                                            sink.publishTrack(complex, series, exits.size(), query);
                                                            result = true;
                                                        }

                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }

                }

            }
        }
        return result;
    } // buildTwoChangeTracksForward

}

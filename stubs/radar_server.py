#!/usr/bin/env python3
"""Стенд сервера RADAR: заменяет сервер практики на этой машине.

Свой код, написанный по Api.kt и ключам @SerialName моделей приложения. Паспорта собираются
из учебного реестра stubs/reestr.json, услуги — из stubs/prajs.json, всё прочее хранится
в файле состояния (JSON).

Запуск:
    python3 stubs/radar_server.py --port 8080 --state /tmp/radar-state.json
    (необязательно --reestr ПУТЬ — другой файл реестра, например правленая копия)
Приложение направляется на стенд системным свойством -Dradar.adres=http://127.0.0.1:8080.

Вместо почтового сервера стенд печатает ссылку входа в stdout.
Сотрудника практики играет человек, правя файл состояния: вписать "otvet" в обращение
(obrashcheniya), поставить уведомлению "srok" (uvedomleniya), например "2026-12-16T18:05:00+03:00".
Файл перечитывается на каждом запросе и записывается после каждого изменения.
"""
import argparse
import json
import os
import re
import secrets
import shutil
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
MSK = timezone(timedelta(hours=3))
NOMER_RE = re.compile(r"^\d{2}:\d{2}:\d{6,7}:\d+$")
POCHTA_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
lock = threading.Lock()
opts = argparse.Namespace()


class Otkaz(Exception):
    def __init__(self, kod, tekst):
        super().__init__(tekst)
        self.kod, self.tekst = kod, tekst


def now():
    return datetime.now(MSK).isoformat(timespec="seconds")


def read_json(path, empty=None):
    if empty is not None and (not os.path.exists(path) or os.path.getsize(path) == 0):
        return empty
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def save_state(st):
    tmp = opts.state + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(st, f, ensure_ascii=False, indent=1)
    os.replace(tmp, opts.state)


def rubli(x):
    return f"{round(x):,}".replace(",", " ")


def procent(p):
    return f"{p:g}".replace(".", ",") + " %"


def shtuk(n, odna, dve, pyat):
    if n % 10 == 1 and n % 100 != 11:
        return f"{n} {odna}"
    return f"{n} {dve if 2 <= n % 10 <= 4 and not 12 <= n % 100 <= 14 else pyat}"


def compact(d):
    return {k: v for k, v in d.items() if v is not None}


# ---- паспорт, сигналы, налог ----

def snapshot(nomer):
    """Запись реестра и строки перечня 700-ПП по участку и его зданиям на момент сборки."""
    reg = read_json(opts.reestr)
    zapis = next((u for u in reg["uchastki"] if u["kadastrovyj_nomer"] == nomer), None)
    if zapis is None:
        return None
    svoi = {nomer} | {z["kadastrovyj_nomer"] for z in zapis.get("zdaniya", [])}
    return {"sobran": now(), "ogovorka": reg.get("ogovorka"), "zapis": zapis,
            "perechen": [pp for pp in reg["perechen_700pp"] if pp["kadastrovyj_nomer"] in svoi]}


def pasport(st):
    z, perechen = st["zapis"], {pp["kadastrovyj_nomer"]: pp for pp in st["perechen"]}
    stroki = [["Кадастровый номер", z["kadastrovyj_nomer"]], ["Адрес", z["adres"]],
              ["Кадастровая стоимость", rubli(z["kadastrovaya_stoimost"]) + " ₽"],
              ["Точек границы", str(len(z["granicy"]))]]
    razdely = [{"kod": "svedeniya", "zagolovok": "Сведения реестра",
                "bloki": [{"vid": "tablica", "stroki": stroki}]}]
    if z.get("zdaniya"):
        zdaniya = [[zd["kadastrovyj_nomer"], zd["naznachenie"], zd["ploshchad"],
                    "да" if zd["kadastrovyj_nomer"] in perechen else "нет"] for zd in z["zdaniya"]]
        razdely.append({"kod": "zdaniya", "zagolovok": "Здания на участке", "bloki": [
            {"vid": "tablica", "shapka": ["Номер", "Назначение", "Площадь", "В перечне 700-ПП"],
             "stroki": zdaniya}]})
    vazhnoe = [f"**В перечне 700-ПП**: приложение {p['prilozhenie']}, строка {p['nomer']}"
               if nomer == z["kadastrovyj_nomer"] else f"**Здание {nomer}** в перечне 700-ПП ({p['vid_slovami']})"
               for nomer, p in perechen.items()]
    return {"gotov": True, "kadastrovyj_nomer": z["kadastrovyj_nomer"], "adres": z["adres"],
            "sobran": st["sobran"], "ogovorka": st.get("ogovorka"),
            "razdely": razdely + z.get("razdely", []), "granicy": z["granicy"],
            "vazhnoe": vazhnoe + z.get("vazhnoe", [])}


def razdel_lines(razdel):
    out = []
    for blok in razdel.get("bloki", []):
        if blok["vid"] == "spisok":
            out += blok.get("punkty", [])
        elif blok["vid"] == "tablica":
            out += [" · ".join(row) for row in blok.get("stroki", [])]
        elif blok.get("tekst"):
            out.append(blok["tekst"])
    return out


def signaly(pred, posl):
    staryj, novyj = pasport(pred), pasport(posl)
    bylo = {r["kod"]: r for r in staryj["razdely"]}
    stalo = {r["kod"]: r for r in novyj["razdely"]}
    izmeneniya = []
    for kod in list(stalo) + [k for k in bylo if k not in stalo]:
        a = razdel_lines(bylo[kod]) if kod in bylo else []
        b = razdel_lines(stalo[kod]) if kod in stalo else []
        poyavilos, ischezlo = [s for s in b if s not in a], [s for s in a if s not in b]
        if poyavilos or ischezlo:
            vid = "poyavilos" if kod not in bylo else "ischezlo" if kod not in stalo else "izmenilos"
            izmeneniya.append(compact({"razdel": kod, "zagolovok": (stalo.get(kod) or bylo[kod])["zagolovok"],
                                       "vid": vid, "poyavilos": poyavilos or None, "ischezlo": ischezlo or None}))
    if staryj["granicy"] != novyj["granicy"]:
        tochek = [shtuk(len(p["granicy"]), "точка", "точки", "точек") for p in (staryj, novyj)]
        izmeneniya.append({"razdel": "granicy", "zagolovok": "Границы участка", "vid": "izmenilos",
                           "tekst": f"Контур участка изменился: было {tochek[0]}, стало {tochek[1]}"})
    kratko = "Изменилось: " + ", ".join(i["zagolovok"] for i in izmeneniya) if izmeneniya else ""
    return {"izmeneniya": izmeneniya, "kratko": kratko, "sverka_s": pred["sobran"]}


def nalog(st):
    stavki = read_json(opts.reestr)["stavki"]
    z = st["zapis"]
    value = z["kadastrovaya_stoimost"]
    perechen = {pp["kadastrovyj_nomer"]: pp for pp in st["perechen"]}
    sam = perechen.get(z["kadastrovyj_nomer"])
    zdaniya = [perechen[zd["kadastrovyj_nomer"]] for zd in z.get("zdaniya", []) if zd["kadastrovyj_nomer"] in perechen]
    nal = {"gotov": True, "v_perechne": sam, "v_perechne_zdaniya": zdaniya or None,
           "provereno_zdanij": len(z.get("zdaniya", [])), "stoimost": rubli(value), "stoimost_chego": "участка"}

    def variant(var, v_god=" в год"):
        return compact({"stavka": procent(var["procent"]), "summa": rubli(value * var["procent"] / 100) + " ₽" + v_god,
                        "uslovie": var.get("uslovie"), "osnovnaya": var.get("osnovnaya")})

    if sam:
        org = stavki["organizacii"]
        nal.update(nalog=rubli(value * org["procent"] / 100) + " ₽ в год", stavka=procent(org["procent"]),
                   osnovanie=org["osnovanie"])
        podhodyat = [var for var in stavki["grazhdane"] if var.get("ot", 0) <= value < var.get("do", float("inf"))]
        po_vidu = [var for var in podhodyat if sam["vid_slovami"] in var.get("vidy", [])]
        if len(po_vidu) == 1:
            nal["grazhdanin"] = dict(variant(po_vidu[0]), osnovanie=stavki["zakon51"])
        else:
            nal.update(varianty=[variant(var) for var in podhodyat], zakon51=stavki["zakon51"])
    else:
        zem = stavki["zemelnyj"]
        nal["pochemu_net"] = ("Участка нет в перечне 700-ПП: налог на имущество по кадастровой стоимости к нему "
                              "не относится, участок облагается земельным налогом."
                              + (" Здания из перечня облагаются отдельно, по своей стоимости." if zdaniya else ""))
        nal["zemelnyj"] = {"varianty": [variant(var, "") for var in zem["varianty"]],
                           "osnovanie": zem["osnovanie"], "primechaniya": zem.get("primechaniya")}
    return compact(nal)


# ---- состояние ----

def new_id(st):
    st["nomer"] = st.get("nomer", 0) + 1
    return st["nomer"]


def object_json(obj):
    return compact({k: obj.get(k) for k in ("id", "kadastrovyj_nomer", "pasport_gotov", "adres", "sobran", "oshibka")})


def assemble(st, obj):
    """Собирает новый паспорт объекта по реестру; хранит два последних."""
    sn = snapshot(obj["kadastrovyj_nomer"])
    if sn is None:
        obj["oshibka"] = "Объект не найден в реестре"
        return False
    sp = st["pasporta"].setdefault(str(obj["id"]), [])
    sp[:] = (sp + [sn])[-2:]
    obj.update(pasport_gotov=True, adres=sn["zapis"]["adres"], sobran=sn["sobran"], oshibka=None)
    return True


def own_object(st, pochta, oid):
    obj = next((o for o in st["obekty"] if str(o["id"]) == oid and o["pochta"] == pochta), None)
    if obj is None:
        raise Otkaz(404, "Объект не найден")
    return obj


def add_request(st, pochta, tema, tekst, **eshchyo):
    z = dict(id=new_id(st), pochta=pochta, tema=tema, tekst=tekst, sozdano=now(), otvet=None, **eshchyo)
    st["obrashcheniya"].append(z)
    return z["id"]


def prajs():
    return read_json(os.path.join(HERE, "prajs.json"))["linii"]


def multipart(body, tip):
    """Разбирает multipart/form-data: список (имя поля, имя файла, тип, байты)."""
    m = re.search(r'boundary="?([^";]+)"?', tip)
    if not m:
        raise Otkaz(400, "Ожидалось multipart/form-data")
    parts = []
    for kusok in body.split(b"--" + m.group(1).encode())[1:]:
        if kusok.startswith(b"--"):
            break
        head, _, dannye = kusok[2:].partition(b"\r\n\r\n")
        hdr = dict(line.split(":", 1) for line in head.decode("utf-8", "replace").split("\r\n") if ":" in line)
        hdr = {k.strip().lower(): v.strip() for k, v in hdr.items()}
        cd = hdr.get("content-disposition", "")
        imya, fajl = re.search(r'[; ]name="([^"]*)"', cd), re.search(r'filename="([^"]*)"', cd)
        parts.append((imya and imya.group(1), fajl and fajl.group(1), hdr.get("content-type", "application/octet-stream"),
                      dannye[:-2] if dannye.endswith(b"\r\n") else dannye))
    return parts


# ---- маршруты ----

def respond(method, path, headers, body):
    mv = re.fullmatch(r"/vhod/([A-Za-z0-9_-]+)", path)
    if method == "GET" and mv:
        return 200, f"Ключ входа: {mv.group(1)}\nОткройте эту ссылку на телефоне или вставьте ключ в приложении.\n"
    if not path.startswith("/api/v1/"):
        raise Otkaz(404, "Нет такого адреса")
    parts = [unquote(ch) for ch in path[len("/api/v1/"):].strip("/").split("/")]
    st = read_json(opts.state, {})
    for k in ("klyuchi", "tokeny", "akkaunty", "pasporta"):
        st.setdefault(k, {})
    for k in ("obekty", "obrashcheniya", "uvedomleniya"):
        st.setdefault(k, [])
    token = headers.get("Authorization", "").removeprefix("Bearer ").strip()
    pochta = st["tokeny"].get(token)
    body_json = {}
    if body and "multipart/" not in headers.get("Content-Type", ""):
        try:
            body_json = json.loads(body)
        except ValueError:
            raise Otkaz(400, "Тело запроса — не JSON")
    d = body_json if isinstance(body_json, dict) else {}
    result = route(st, method, parts, pochta, token, d, headers, body)
    if method != "GET":
        save_state(st)
    return 200, result


def route(st, method, parts, pochta, token, d, headers, body):
    match [method, *parts]:
        case ["GET", "ya"]:
            return compact({"ok": True, "pochta": pochta})
        case ["POST", "vhod"]:
            adres = str(d.get("pochta") or "").strip()
            if not POCHTA_RE.match(adres):
                raise Otkaz(400, "Это не похоже на адрес почты")
            klyuch = secrets.token_urlsafe(24)
            st["klyuchi"][klyuch] = {"pochta": adres, "sozdan": now(), "ispolzovan": False}
            print(f"Письмо для {adres}: ссылка входа\n  radarobekta://vhod/{klyuch}\n"
                  f"  http://127.0.0.1:{opts.port}/vhod/{klyuch}", flush=True)
            return {"ok": True}
        case ["POST", "sessiya"]:
            kl = st["klyuchi"].get(str(d.get("klyuch") or "").strip())
            if kl is None:
                raise Otkaz(400, "Ключ входа не найден — запросите новую ссылку")
            if kl["ispolzovan"]:
                raise Otkaz(400, "Ссылка уже использована — запросите новую")
            kl["ispolzovan"] = True
            st["akkaunty"].setdefault(kl["pochta"], {"sozdan": now()})
            novyj = secrets.token_urlsafe(32)
            st["tokeny"][novyj] = kl["pochta"]
            return {"token": novyj}
    if pochta is None:
        raise Otkaz(401, "Сессия не найдена — войдите заново")
    match [method, *parts]:
        case ["POST", "vyhod"]:
            st["tokeny"].pop(token, None)
            return {"ok": True}
        case ["DELETE", "akkaunt"]:
            for obj in st["obekty"]:
                if obj["pochta"] == pochta:
                    st["pasporta"].pop(str(obj["id"]), None)
            for u in st["uvedomleniya"]:
                if u["pochta"] == pochta:
                    shutil.rmtree(f"{opts.state}.fajly/{u['id']}", ignore_errors=True)
            for k in ("obekty", "obrashcheniya", "uvedomleniya"):
                st[k] = [z for z in st[k] if z["pochta"] != pochta]
            st["tokeny"] = {t: p for t, p in st["tokeny"].items() if p != pochta}
            st["klyuchi"] = {k: z for k, z in st["klyuchi"].items() if z["pochta"] != pochta}
            st["akkaunty"].pop(pochta, None)
            return {"ok": True}
        case ["GET", "obekty"]:
            return {"obekty": [object_json(obj) for obj in st["obekty"] if obj["pochta"] == pochta]}
        case ["POST", "obekty"]:
            nomer = str(d.get("kadastrovyj_nomer") or "").strip()
            if not NOMER_RE.match(nomer):
                raise Otkaz(400, "Кадастровый номер выглядит как 77:01:0001001:1234")
            if any(o["pochta"] == pochta and o["kadastrovyj_nomer"] == nomer for o in st["obekty"]):
                raise Otkaz(400, "Этот объект уже в списке")
            obj = {"id": new_id(st), "pochta": pochta, "kadastrovyj_nomer": nomer, "pasport_gotov": False}
            assemble(st, obj)
            st["obekty"].append(obj)
            return object_json(obj)
        case ["DELETE", "obekty", oid]:
            obj = own_object(st, pochta, oid)
            st["obekty"].remove(obj)
            st["pasporta"].pop(str(obj["id"]), None)
            return {"ok": True}
        case ["GET", "obekty", oid, "pasport"]:
            sp = st["pasporta"].get(str(own_object(st, pochta, oid)["id"]))
            return pasport(sp[-1]) if sp else {"gotov": False}
        case ["POST", "obekty", oid, "obnovit"]:
            obj = own_object(st, pochta, oid)
            if not assemble(st, obj):
                save_state(st)
                raise Otkaz(404, obj["oshibka"])
            return object_json(obj)
        case ["GET", "obekty", oid, "signaly"]:
            sp = st["pasporta"].get(str(own_object(st, pochta, oid)["id"]), [])
            return signaly(*sp[-2:]) if len(sp) >= 2 else {"izmeneniya": [], "kratko": ""}
        case ["GET", "obekty", oid, "nalog"]:
            sp = st["pasporta"].get(str(own_object(st, pochta, oid)["id"]))
            return nalog(sp[-1]) if sp else {"gotov": False}
        case ["GET", "uslugi"]:
            return {"linii": [{"uslugi": line["uslugi"]} for line in prajs()]}
        case ["POST", "uslugi", sku]:
            u = next((u for line in prajs() for u in line["uslugi"] if u["sku"] == sku), None)
            if u is None:
                raise Otkaz(404, "Такой услуги нет")
            if not u.get("zayavka"):
                raise Otkaz(400, "По этой услуге заявки не принимаются")
            if d.get("soglasie") is not True:
                raise Otkaz(400, "Нужно согласие на обработку данных")
            return {"id": add_request(st, pochta, f"Заявка: {u['nazvanie']}", str(d.get("vopros") or "").strip(),
                                      sku=sku, obekt_id=d.get("obekt_id"), uvedomlenie_id=d.get("uvedomlenie_id"))}
        case ["POST", "vopros"]:
            tekst = str(d.get("vopros") or "").strip()
            if not tekst:
                raise Otkaz(400, "Напишите вопрос")
            if d.get("soglasie") is not True:
                raise Otkaz(400, "Нужно согласие на обработку данных")
            return {"id": add_request(st, pochta, "Вопрос юристу", tekst, obekt_id=d.get("obekt_id"))}
        case ["GET", "obrashcheniya"]:
            svoi = sorted((o for o in st["obrashcheniya"] if o["pochta"] == pochta), key=lambda o: o["id"], reverse=True)
            return {"obrashcheniya": [compact({k: o.get(k) for k in ("id", "tema", "tekst", "sozdano", "otvet")})
                                      for o in svoi]}
        case ["GET", "uvedomleniya"]:
            return {"uvedomleniya": [{"id": u["id"], "srok": u.get("srok")}
                                     for u in st["uvedomleniya"] if u["pochta"] == pochta]}
        case ["POST", "uvedomleniya"]:
            parts = multipart(body, headers.get("Content-Type", ""))
            fields = {imya: bajty.decode("utf-8", "replace") for imya, fajl, _, bajty in parts if fajl is None}
            fajly = [(fajl, tip, bajty) for imya, fajl, tip, bajty in parts if imya == "fajly" and fajl is not None]
            if fields.get("soglasie") != "1" or fields.get("prava") != "1":
                raise Otkaz(400, "Нужны оба согласия: на обработку данных и на передачу документа")
            if not fajly:
                raise Otkaz(400, "Приложите хотя бы один файл")
            uid = new_id(st)
            folder = f"{opts.state}.fajly/{uid}"
            os.makedirs(folder, exist_ok=True)
            imena = []
            for i, (fajl, tip, bajty) in enumerate(fajly, 1):
                imya = re.sub(r"[^\w.-]", "_", os.path.basename(fajl)) or f"fajl-{i}"
                with open(os.path.join(folder, imya), "wb") as f:
                    f.write(bajty)
                imena.append({"imya": imya, "tip": tip, "razmer": len(bajty)})
            obekt = int(fields["obekt"]) if fields.get("obekt", "").isdigit() else None
            nomer = next((o["kadastrovyj_nomer"] for o in st["obekty"] if o["id"] == obekt and o["pochta"] == pochta), None)
            st["uvedomleniya"].append({"id": uid, "pochta": pochta, "srok": None, "obekt": obekt,
                                       "fajly": imena, "sozdano": now()})
            add_request(st, pochta, "Уведомление Росреестра",
                        f"Прислано {shtuk(len(imena), 'файл', 'файла', 'файлов')}" + (f" по объекту {nomer}" if nomer else ""),
                        uvedomlenie_id=uid)
            return {"id": uid}
    raise Otkaz(404, "Нет такого адреса")


class Handler(BaseHTTPRequestHandler):
    def serve(self, method):
        dlina = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(dlina) if dlina else b""
        try:
            with lock:
                kod, result = respond(method, urlsplit(self.path).path, self.headers, body)
        except Otkaz as o:
            kod, result = o.kod, {"oshibka": o.tekst}
        except Exception as e:  # испорченный файл состояния или реестра
            kod, result = 500, {"oshibka": f"Стенд сломался: {e}"}
        tekst = result if isinstance(result, str) else json.dumps(result, ensure_ascii=False)
        dannye = tekst.encode("utf-8")
        self.send_response(kod)
        self.send_header("Content-Type", ("text/plain" if isinstance(result, str) else "application/json") + "; charset=utf-8")
        self.send_header("Content-Length", str(len(dannye)))
        self.end_headers()
        self.wfile.write(dannye)

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def do_DELETE(self):
        self.serve("DELETE")

    def do_PUT(self):
        self.serve("PUT")

    def do_PATCH(self):
        self.serve("PATCH")


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description="Стенд сервера RADAR")
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--state", required=True, help="файл состояния (JSON)")
    ap.add_argument("--reestr", default=os.path.join(HERE, "reestr.json"), help="файл реестра")
    ap.parse_args(namespace=opts)
    opts.state = os.path.abspath(opts.state)
    server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    print(f"Стенд RADAR слушает http://127.0.0.1:{opts.port}, состояние {opts.state}", flush=True)
    server.serve_forever()

#!/usr/bin/env bash
# Stand-in for a Belgian eID card and its PKCS#11 middleware (a device that can't be had here):
# a SoftHSM2 token holding a "Signature" key (nonRepudiation) and an "Authentication" key, both
# issued by a throw-away test CA, at slot 0, with SoftHSM's library linked where EidCard looks for
# the middleware on this machine's architecture. Run as root; it can run again (the token is
# made anew). The PIN is 1234.
set -euo pipefail

PIN=1234
LABEL="Telrara test eID"
LIB=/usr/lib/softhsm/libsofthsm2.so
MIDDLEWARE=/usr/lib/$(uname -m)-linux-gnu/libbeidpkcs11.so.0

if ! command -v softhsm2-util >/dev/null || ! command -v pkcs11-tool >/dev/null; then
    apt-get install -y --no-install-recommends softhsm2 opensc openssl
fi

work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cd "$work"

# The test CA, then a key and certificate for each role, as on a card.
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 \
    -subj "/C=BE/O=Telrara Test/CN=Telrara Test Citizen CA" 2>/dev/null
issue() { # role keyUsage
    openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$1.key" 2>/dev/null
    openssl req -new -key "$1.key" -out "$1.csr" \
        -subj "/C=BE/CN=Alice Test ($1)/SN=Test/GN=Alice/serialNumber=71715100070"
    printf 'keyUsage=critical,%s\nbasicConstraints=CA:FALSE\n' "$2" > "$1.ext"
    openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca.key -CAcreateserial -days 1825 \
        -extfile "$1.ext" -outform DER -out "$1.der" 2>/dev/null
}
issue Signature nonRepudiation
issue Authentication digitalSignature

# A fresh token in SoftHSM's default store.
tokens=/var/lib/softhsm/tokens
for dir in "$tokens"/*/; do
    [ -f "$dir/token.object" ] && grep -q "$LABEL" "$dir/token.object" && rm -rf "$dir"
done
softhsm2-util --init-token --free --label "$LABEL" --so-pin 12345678 --pin "$PIN" >/dev/null

# SoftHSM numbers a slot after the token's serial; the middleware is opened at slot 0, so the
# serial becomes sixteen zeros.
serial=$(softhsm2-util --show-slots | awk -v l="$LABEL" '/Serial number:/ {s=$3} /Label:/ && index($0, l) {print s; exit}')
object=$(grep -l "$LABEL" "$tokens"/*/token.object)
perl -0777 -pi -e "s/\Q$serial\E/0000000000000000/" "$object"

# Each key shares its id with its certificate, or the token lists no key.
id=2
for role in Authentication Signature; do
    id=$((id + 1))
    softhsm2-util --import "$role.key" --token "$LABEL" --label "$role" --id "0$id" --pin "$PIN" >/dev/null
    pkcs11-tool --module "$LIB" --token-label "$LABEL" --login --pin "$PIN" \
        --write-object "$role.der" --type cert --id "0$id" --label "$role" >/dev/null
done

ln -sf "$LIB" "$MIDDLEWARE"
softhsm2-util --show-slots | grep -E '^Slot [0-9]+$' | head -n 1
echo "eID stand-in ready: token \"$LABEL\", PIN $PIN, middleware $MIDDLEWARE"
